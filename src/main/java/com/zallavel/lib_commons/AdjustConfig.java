/*
 * Public fields with no logic; GooglePayManager reads the last two.
 */
package com.zallavel.lib_commons;

/**
 * Adjust settings: the app token, and whether this native layer sends the purchase event to
 * Adjust itself (with the purchase event token) or leaves that to the game.
 */
public class AdjustConfig {
    public String appToken;
    /**
     * An Adjust event token, not a billing token.
     */
    public String purchaseToken;
    public boolean IsNativeSendAdjust;
}
