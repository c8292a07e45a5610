package com.applovin.mediation;

/**
 * Stand-in for MAX's banner view callbacks.
 */
public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
