/*
 * Forwards init success and failure, with its error text, to the SfAdInitListener given at
 * construction; close notifications stop here and never reach it.
 */
package com.zallavel.ad.manager;

import com.zallavel.lib_commons.SfAdInitListener;

public final class AdInitListenerWrapper implements SfAdInitListener {
    public final SfAdInitListener delegate;

    public AdInitListenerWrapper(SfAdInitListener delegate) {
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

    @Override
    public void onClose() {
    }
}
