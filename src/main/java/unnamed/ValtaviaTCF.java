/*
 * Forwards changes to consent values kept in the default shared preferences to a single listener.
 * registerListeners must be called first, because it stores the preferences and listener that
 * CheckForExistingConsent and unregister depend on.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class ValtaviaTCF {
    private final static String _consentStringKey = "IABTCF_TCString";
    private static PreferencesChangeListener _preferencesChangeListener;
    private static SharedPreferences _sharedPreferences;
    /**
     * Kept in a field so unregister can pass the same instance that was registered.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener _listener;

    public interface PreferencesChangeListener {
        void onPreferencesChanged(String consentString);
    }
    

    public static void registerListeners(Context context, PreferencesChangeListener preferencesChangeListener)
    {
        _preferencesChangeListener = preferencesChangeListener;

        _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        _listener = (sharedPreferences, key) -> {
            // The key is null when the preferences are cleared
            if (key == null)
                return;

            // Only the two keys below produce a value; the consent string is forwarded only when
            // non-empty, while the CMP flag becomes "true" or "false" and so is always forwarded.
            String value = "";

            switch (key) {
                case _consentStringKey:
                    value = sharedPreferences.getString(key, "");
                    break;
                case "IABConsent_CMPPresent":
                    value = Boolean.toString(sharedPreferences.getBoolean(key, false));
                    break;
            }

            if (!value.isEmpty())
                _preferencesChangeListener.onPreferencesChanged(value);
        };
        _sharedPreferences.registerOnSharedPreferenceChangeListener(_listener);
    }

    /**
     * Forwards the stored consent string even when it is empty, and does nothing before
     * registerListeners has run.
     */
    public static void CheckForExistingConsent() {
        if (_sharedPreferences != null && _preferencesChangeListener != null) {
            String existingConsentString = _sharedPreferences.getString(_consentStringKey, "");
            _preferencesChangeListener.onPreferencesChanged(existingConsentString);
        }
    }

    /**
     * Leaves the stored fields set, so CheckForExistingConsent still works after unregistering.
     */
    public static void unregister()
    {
        if (_sharedPreferences == null)
            return;
        _sharedPreferences.unregisterOnSharedPreferenceChangeListener(_listener);
    }
}
