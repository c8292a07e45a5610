/*
 * Runs a single sign-in attempt, sends a user ID string to SfLoginManager.deliverLoginResult and
 * closes itself; an empty string means no login. startLoginFlow checks the config, the Firebase
 * setup and any cached ID before it launches the FirebaseUI screen. onActivityResult maps the
 * provider to a platform name, then resolves and saves that provider's ID. callbackDelivered,
 * shared with onDestroy, limits each instance to one delivery.
 */
package com.zallavel.login;

import login.LoginConfig;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 登录启动活动 执行登录流程，完成后自动关闭
 *
 */
public class SfLoginBootstrapActivity extends Activity {
    private static final String TAG = "SFLoginSDK";
    /**
     * Matched in onActivityResult, so results from any other launch are ignored.
     */
    private static final int REQUEST_SIGN_IN = 5101;

    private boolean callbackDelivered;

    /**
     * 创建登录提供者列表
     */
    private List<AuthUI.IdpConfig> createProviders(LoginConfig config) {
        // Providers are added in the order Google, Facebook, email, each only when its flag is
        // set. Google and Facebook also need their string resources, so the list can end up empty.
        ArrayList<AuthUI.IdpConfig> providers = new ArrayList<>();
        if (config.loginGoogle) {
            if (!TextUtils.isEmpty(getStringResource("default_web_client_id"))) {
                providers.add(new AuthUI.IdpConfig.GoogleBuilder().build());
            } else {
                Log.e(TAG, "Google login skipped: default_web_client_id is missing");
            }
        }

        if (config.loginFacebook) {
            String appId = getStringResource("facebook_application_id");
            String clientToken = getStringResource("facebook_client_token");
            // getStringResource returns an empty string for an absent resource, and "0" also
            // counts as unset; both the app id and the client token must pass.
            if (!TextUtils.isEmpty(appId) && !"0".equals(appId) && !TextUtils.isEmpty(clientToken) && !"0".equals(clientToken)) {
                providers.add(new AuthUI.IdpConfig.FacebookBuilder()
                                .setPermissions(Arrays.asList("email", "public_profile"))
                                .build());
            } else {
                Log.e(TAG, "Facebook login skipped: app id or client token is missing");
            }
        }

        if (config.loginEmail) {
            providers.add(new AuthUI.IdpConfig.EmailBuilder()
                            .setRequireName(false)
                            .setAllowNewAccounts(true)
                            .build());
        }
        return providers;
    }

    /**
     * 完成登录并返回结果
     */
    private void finishWithResult(String userId) {
        if (!callbackDelivered) {
            // The flag is set before finish, so the later onDestroy does not deliver a second
            // time.
            callbackDelivered = true;
            SfLoginManager.deliverLoginResult(userId);
        }
        finish();
    }

    /**
     * 获取字符串资源
     */
    private String getStringResource(String name) {
        // getIdentifier returns 0 when no string resource has this name, and that case maps to an
        // empty string; values that are found are trimmed.
        int id = getResources().getIdentifier(name, "string", getPackageName());
        if (id == 0) return "";
        return getString(id).trim();
    }

    /**
     * 开始登录流程
     */
    private void startLoginFlow() {
        // Each early exit delivers an empty ID: login disabled, no initialized FirebaseApp, or an
        // exception during these checks. A non-empty cached ID is returned without showing any
        // sign-in screen.
        LoginConfig config = LoginConfig.load(this);
        if (!config.loginEnabled) {
            finishWithResult("");
            return;
        }

        try {
            if (FirebaseApp.getApps(this).isEmpty()) {
                Log.e(TAG, "Firebase configuration is missing; check google-services.json");
                finishWithResult("");
                return;
            }
            String cachedUserId = SfLoginManager.getUserId(this);
            if (!TextUtils.isEmpty(cachedUserId)) {
                finishWithResult(cachedUserId);
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Firebase Authentication initialization failed", e);
            finishWithResult("");
            return;
        }

        List<AuthUI.IdpConfig> providers = createProviders(config);
        if (providers.isEmpty()) {
            Log.e(TAG, "No login provider is available");
            finishWithResult("");
            return;
        }
        Intent signInIntent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setCredentialManagerEnabled(false)
                .build();
        startActivityForResult(signInIntent, REQUEST_SIGN_IN);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen recreated by the system still has its sign-in screen pending.
        if (savedInstanceState == null) {
            startLoginFlow();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SIGN_IN) return;

        IdpResponse response = IdpResponse.fromResultIntent(data);
        if (resultCode == RESULT_OK) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String platform = "";
            if (response != null) {
                String providerType = response.getProviderType();
                // Maps FirebaseUI provider types to platform names: google.com gives google,
                // facebook.com gives facebook, and password or emailLink gives email; any other
                // type leaves platform empty.
                if ("google.com".equals(providerType)) {
                    platform = "google";
                } else if ("facebook.com".equals(providerType)) {
                    platform = "facebook";
                } else if ("password".equals(providerType) || "emailLink".equals(providerType)) {
                    platform = "email";
                }
            }
            String providerUserId = SfLoginManager.resolveProviderUserId(user, platform);
            // A successful result with no resolvable provider ID does not count as a login; it
            // falls through and delivers an empty ID.
            if (!TextUtils.isEmpty(providerUserId)) {
                SfLoginManager.saveLastPlatform(this, platform, providerUserId);
                Log.i(TAG, "login succeeded with platform: " + platform);
                finishWithResult(providerUserId);
                return;
            }
            Log.e(TAG, "login succeeded but the selected provider ID is missing");
        }

        if (response != null && response.getError() != null) {
            Log.w(TAG, "login failed", response.getError());
        } else {
            Log.i(TAG, "login was cancelled");
        }
        finishWithResult("");
    }

    @Override
    public void onDestroy() {
        // isFinishing skips destruction for recreation, during which the pending sign-in
        // continues. If the screen is closed some other way before any result, an empty ID is
        // still delivered.
        if (isFinishing() && !callbackDelivered) {
            callbackDelivered = true;
            SfLoginManager.deliverLoginResult("");
        }
        super.onDestroy();
    }
}
