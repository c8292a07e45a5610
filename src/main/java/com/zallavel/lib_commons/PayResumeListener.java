/*
 * Receives ResumePayData's answer: the restored-list string, or billing's debug message.
 */
package com.zallavel.lib_commons;

public interface PayResumeListener {
    void onSucceed(String msg);

    void onFailed(String msg);
}
