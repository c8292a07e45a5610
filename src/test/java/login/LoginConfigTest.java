/*
 * Tests LoginConfig: optBoolean reads a flag from JSON that may be a boolean, a number or a
 * string, and load reads the login settings asset. When the asset is missing, login is turned off
 * while the provider flags keep their true defaults.
 */
package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginConfigTest {

    @Test
    public void optBooleanReadsEachValueKind() throws Exception {
        JSONObject source = new JSONObject("{\"t\":true,\"n\":2,\"half\":0.5,\"one\":\"1\",\"zero\":\"0\","
                + "\"word\":\"TRUE\",\"other\":\"yes\",\"nil\":null}");
        // The integer 2 counts as true but 0.5 as false. The strings "1" and "TRUE" are true,
        // while "0" and "yes" are false. A JSON null and a missing key both give the default.
        assertTrue(LoginConfig.optBoolean(source, "t", false));
        assertTrue(LoginConfig.optBoolean(source, "n", false));
        assertFalse(LoginConfig.optBoolean(source, "half", true));
        assertTrue(LoginConfig.optBoolean(source, "one", false));
        assertFalse(LoginConfig.optBoolean(source, "zero", true));
        assertTrue(LoginConfig.optBoolean(source, "word", false));
        assertFalse(LoginConfig.optBoolean(source, "other", true));
        assertTrue(LoginConfig.optBoolean(source, "nil", true));
        assertTrue(LoginConfig.optBoolean(source, "absent", true));
    }

    @Test
    public void theShippedAssetEnablesLoginAndAMissingOneDisablesIt() {
        LoginConfig shipped = LoginConfig.load(RuntimeEnvironment.getApplication());
        assertTrue(shipped.loginEnabled && shipped.loginGoogle && shipped.loginEmail);

        LoginConfig missing = LoginConfig.load(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return new AssetManager();
            }
        });
        assertFalse(missing.loginEnabled);
        // Facebook stays true here even though the shipped asset's value for it is not checked.
        assertTrue(missing.loginGoogle && missing.loginFacebook && missing.loginEmail);
    }
}
