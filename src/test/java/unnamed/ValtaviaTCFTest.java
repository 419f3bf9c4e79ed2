/*
 * Tests which consent preferences ValtaviaTCF forwards. Each test registers a listener on the
 * app's default SharedPreferences that appends every forwarded value to a list. tearDown
 * unregisters it, because registration is static and would carry into the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValtaviaTCFTest {
    private final List<String> forwarded = new ArrayList<>();
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ValtaviaTCF.registerListeners(context, forwarded::add);
    }

    @After
    public void tearDown() {
        ValtaviaTCF.unregister();
    }

    @Test
    public void forwardsConsentStringAndCmpFlagOnly() {
        // Only a non-empty IABTCF_TCString and IABConsent_CMPPresent are forwarded, with the
        // boolean flag given as "true" or "false"; gdprApplies, an emptied string and clear()
        // forward nothing.
        preferences.edit().putString("IABTCF_TCString", "CONSENT").commit();
        preferences.edit().putBoolean("IABConsent_CMPPresent", true).commit();
        preferences.edit().putBoolean("IABConsent_CMPPresent", false).commit();
        preferences.edit().putString("IABTCF_gdprApplies", "1").commit();
        preferences.edit().putString("IABTCF_TCString", "").commit();
        preferences.edit().clear().commit();

        assertEquals(List.of("CONSENT", "true", "false"), forwarded);
    }

    @Test
    public void checkForExistingConsentForwardsStoredStringOrEmpty() {
        // With nothing stored this forwards ""; the put then forwards "CONSENT" and the second
        // check forwards it again.
        ValtaviaTCF.CheckForExistingConsent();
        preferences.edit().putString("IABTCF_TCString", "CONSENT").commit();
        ValtaviaTCF.CheckForExistingConsent();

        assertEquals(List.of("", "CONSENT", "CONSENT"), forwarded);
    }

    @Test
    public void unregisterStopsForwarding() {
        ValtaviaTCF.unregister();
        preferences.edit().putString("IABTCF_TCString", "CONSENT").commit();

        assertTrue(forwarded.isEmpty());
    }
}
