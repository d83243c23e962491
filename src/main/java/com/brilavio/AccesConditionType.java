/*
 * Holds only a nested enum listing the access-condition kinds; the abstract outer class adds no
 * other members.
 */
package com.brilavio;

public abstract class AccesConditionType {

    public enum AccesCondition {
        NEVER,
        ALWAYS,
        PIN,
        PIN_OR_BIO,
        PIN_AND_BIO,
        PIN_NON_REPUDATION,
        PIN_OR_BIO_NON_REPUDIATON,
        ADMIN,
        MUTH_ATUH,
        PIN_OR_BIO_OR_ADMIN
    }
}
