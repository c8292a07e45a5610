package com.adjust.sdk;

/**
 * Stand-in for Adjust's adid callback.
 */
public interface OnAdidReadListener {
    void onAdidRead(String adid);
}
