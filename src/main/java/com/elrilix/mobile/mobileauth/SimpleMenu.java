package com.elrilix.mobile.mobileauth;

/**
 * The menu that a screen's home item belongs to.
 */
public class SimpleMenu {
}
