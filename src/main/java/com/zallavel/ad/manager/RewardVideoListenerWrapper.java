/*
 * Forwards the reward video load, failure, show, skip and reward events to the
 * SfRewardVideoListener given at construction, in the order they arrive.
 */
package com.zallavel.ad.manager;

import com.zallavel.lib_commons.SfRewardVideoListener;

public final class RewardVideoListenerWrapper implements SfRewardVideoListener {
    public final SfRewardVideoListener delegate;

    public RewardVideoListenerWrapper(SfRewardVideoListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onVideoAdLoaded() {
        delegate.onVideoAdLoaded();
    }

    @Override
    public void onVideoAdFailed(String error) {
        delegate.onVideoAdFailed(error);
    }

    @Override
    public void onVideoAdShow() {
        delegate.onVideoAdShow();
    }

    @Override
    public void onVideoAdSkip() {
        delegate.onVideoAdSkip();
    }

    @Override
    public void onVideoAdReward() {
        delegate.onVideoAdReward();
    }

    /**
     * Left empty, so revenue reports are dropped here and the wrapped listener never hears about
     * them.
     */
    @Override
    public void onGetRevenue(String revenue) {
    }
}
