/*
 * Declares a class with no fields or methods.
 */
package com.elrilix.mobile.mobileauth;

public class XmlConfiguration
{

}
