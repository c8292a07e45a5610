package com.applovin.mediation;

/**
 * Stand-in for MAX's ad formats.
 */
public enum MaxAdFormat {
    /**
     * Only three formats; MAX has more.
     */
    BANNER("BANNER"), INTERSTITIAL("INTER"), REWARDED("REWARDED");

    private final String label;

    MaxAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
