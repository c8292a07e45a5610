package com.applovin.mediation;

/**
 * Stand-in for MAX's paid-revenue callback.
 */
public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
