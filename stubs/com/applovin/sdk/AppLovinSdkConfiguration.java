package com.applovin.sdk;

import java.util.Locale;

/**
 * Stand-in for MAX's configuration: the country is this device's.
 */
public class AppLovinSdkConfiguration {

    public String getCountryCode() {
        // Taken from the device locale here; MAX reports the country its servers detect.
        return Locale.getDefault().getCountry();
    }
}
