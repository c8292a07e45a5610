/*
 * Public fields with no logic; the last four match the arguments of PlatformCommon.SetABtype.
 */
package com.zallavel.lib_commons;

/**
 * Settings shared by the modules: the revenue server address and the AB split values.
 */
public class CommonConfig {
    public String revenueUrl;
    public String abType;
    public String mainLanguage;
    public String ipAddressTitle;
    public String country;
}
