/*
 * Robolectric tests of UserUtils: showUserPrivate opens an AlertDialog with the given title over
 * the text of a bundled asset, and its cancel view closes it. initAssets gives null when the asset
 * does not exist.
 */
package com.zallavel.lib_commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserUtilsTest {

    @Test
    public void showUserPrivateShowsTheAssetUnderTheTitleAndCancelCloses() {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);

        UserUtils.showUserPrivate(activity, "user_agreement.txt", "Agreement");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Agreement", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // Each asset line comes back followed by a newline, including the last one.
        assertEquals("User agreement\nThis game keeps your progress on this device.\n",
                ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        dialog.findViewById(R.id.tv_cancle).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void initAssetsGivesNullForAMissingAsset() {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        assertEquals(null, UserUtils.initAssets(activity, "missing.txt"));
    }
}
