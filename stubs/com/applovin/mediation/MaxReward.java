package com.applovin.mediation;

/**
 * Stand-in for the reward of a rewarded ad.
 */
public class MaxReward {

    /**
     * Always 1 here, unlike MAX's configured reward amount.
     */
    public int getAmount() {
        return 1;
    }
}
