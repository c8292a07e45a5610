/*
 * One instance field whose value equals its own name; it is read through an instance.
 */
package com.zallavel.lib_commons;

/**
 * Keys of the values kept in DataCache.
 */
public class SaveKey {
    public String RepayStep = "RepayStep";
}
