/*
 * Relays SDK initialization success and failure, including the error text, directly to the wrapped
 * SfSdkInitListener with no added handling or state.
 */
package com.zallavel.ad.manager;

import com.zallavel.lib_commons.SfSdkInitListener;

public final class InitListenerWrapper implements SfSdkInitListener {
    public final SfSdkInitListener delegate;

    public InitListenerWrapper(SfSdkInitListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSucceed() {
        delegate.onSucceed();
    }

    @Override
    public void onFailed(String error) {
        delegate.onFailed(error);
    }
}
