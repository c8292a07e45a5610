/*
 * Public string fields with no logic; each one names the game method that gets one kind of reply.
 */
package com.zallavel.lib_commons;

/**
 * The game's callback names ("Object.Method") for the replies that arrive later.
 */
public class CallBackConfig {
    public String PayCallFunction;
    public String PayResumeFunction;
    public String GetPriceFunction;
    public String PayCheckFunction;
    public String rePayFunction;
}
