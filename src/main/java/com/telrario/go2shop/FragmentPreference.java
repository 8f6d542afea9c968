/*
 * A settings screen built from an XML preference layout, with three list preferences (language,
 * currency, text size) and four switches. Once the host activity exists it looks up every
 * preference, caches the switch states from the default shared preferences, fills the currency
 * list and sets up the toolbar. Between onResume and onPause it listens for preference changes.
 * Each change refreshes the affected summary, re-reads all four switches and recomputes their
 * summaries. A language change also applies the new locale and recreates the host activity.
 */
package com.telrario.go2shop;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.annotation.RequiresApi;

import java.util.Currency;
import java.util.Locale;
import java.util.Set;

public class FragmentPreference extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Looked up by key in onActivityCreated, so any method that uses them must run after it; a
     * missing key in the XML would leave a field null.
     */
    private ListPreference mListPreferenceLanguage, mListPreferenceCurrency, mListPreferenceTextSize;
    private SwitchPreference mSwitchPreferenceDelete, mSwitchPreferencePrice, mSwitchPreferenceQty, mSwitchPreferenceButtons;
    /**
     * Cached copies of the four switch values. They are refreshed from shared preferences at
     * activity creation and on every change, and switchPreferences reads them.
     */
    private Boolean isSwitchDelete, isSwitchPrice, isSwitchQty, isSwitchButtons;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // default Settings
        addPreferencesFromResource(R.xml.preferences);

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a MainActivity or this cast throws ClassCastException; setLocale and
        // updateActionBar rely on this field.
        mainActivity = (MainActivity) getActivity();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        mListPreferenceLanguage = (ListPreference) findPreference("listPreferenceLanguage");
        mListPreferenceCurrency = (ListPreference) findPreference("listPreferenceCurrency");
        mListPreferenceTextSize = (ListPreference) findPreference("listPreferenceTextSize");

        mSwitchPreferenceDelete = (SwitchPreference) findPreference("switchDelete");
        mSwitchPreferencePrice = (SwitchPreference) findPreference("switchPrice");
        mSwitchPreferenceQty = (SwitchPreference) findPreference("switchQty");
        mSwitchPreferenceButtons = (SwitchPreference) findPreference("switchButtons");

        // These defaults (true, true, true, false) must match the ones in
        // onSharedPreferenceChanged, so an unsaved key reads the same in both places.
        isSwitchDelete = sharedPreferences.getBoolean("switchDelete", true);
        isSwitchPrice = sharedPreferences.getBoolean("switchPrice", true);
        isSwitchQty = sharedPreferences.getBoolean("switchQty", true);
        isSwitchButtons = sharedPreferences.getBoolean("switchButtons", false);

        // Must follow the findPreference lookups, because setCurrency writes into
        // mListPreferenceCurrency.
        setCurrency();
        updateActionBar();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void setCurrency() {
        // Currency.getAvailableCurrencies exists only from API 19, hence the KITKAT annotation.
        // Both arrays are sized to the set, so entries and values share one index per currency.
        Set<Currency> currencies = Currency.getAvailableCurrencies();
        CharSequence entry[] = new CharSequence[currencies.size()];
        CharSequence entryValues[] = new CharSequence[currencies.size()];
        int i = 0;
        for (Currency currency : currencies) {
            // The visible entry is the display name and symbol joined by a tab, but the stored
            // value is only the symbol, so the saved preference holds a symbol.
            String stringCurrency = String.format("%s\t%s", currency.getDisplayName(), currency.getSymbol());
            if (!stringCurrency.trim().isEmpty()) {
                entry[i] = stringCurrency;
                entryValues[i] = currency.getSymbol();
            }
            // The index advances even when a slot is skipped, which keeps each entry aligned with
            // its value.
            i++;
        }
        mListPreferenceCurrency.setEntries(entry);
        mListPreferenceCurrency.setEntryValues(entryValues);
        // The summary shows the saved value itself, which is a currency symbol rather than the
        // full entry text.
        String stringCurrency = mListPreferenceCurrency.getValue();
        mListPreferenceCurrency.setSummary(stringCurrency);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the three list keys are handled here; switch keys fall through to the re-read
        // below.
        switch (key) {
            case "listPreferenceLanguage":
                String locale = mListPreferenceLanguage.getValue();
                // Only "ru" and "en" get a summary; any other code keeps the old summary but is
                // still passed to setLocale.
                if (locale.equals("ru")) {
                    mListPreferenceLanguage.setSummary(getResources().getString(R.string.russian));
                }
                if (locale.equals("en")) {
                    mListPreferenceLanguage.setSummary(getResources().getString(R.string.english));
                }
                setLocale(locale);
                break;
            case "listPreferenceTextSize":
                String textSize = mListPreferenceTextSize.getValue();
                // Values "1" to "4" map to small, medium, large and extra large; any other value
                // leaves the summary unchanged.
                if (textSize.equals("1")) {
                    mListPreferenceTextSize.setSummary(getResources().getString(R.string.small));
                }
                if (textSize.equals("2")) {
                    mListPreferenceTextSize.setSummary(getResources().getString(R.string.medium));
                }
                if (textSize.equals("3")) {
                    mListPreferenceTextSize.setSummary(getResources().getString(R.string.large));
                }
                if (textSize.equals("4")) {
                    mListPreferenceTextSize.setSummary(getResources().getString(R.string.extra_large));
                }
                break;
            case "listPreferenceCurrency":
                // Rebuilding the list resets the summary to the newly chosen symbol.
                setCurrency();
                break;
        }
        // switch preferences
        isSwitchDelete = sharedPreferences.getBoolean("switchDelete", true);
        // All switches are re-read on every change, whatever the key, so the cached flags never
        // lag behind storage.
        isSwitchPrice = sharedPreferences.getBoolean("switchPrice", true);
        isSwitchQty = sharedPreferences.getBoolean("switchQty", true);
        isSwitchButtons = sharedPreferences.getBoolean("switchButtons", false);

        switchPreferences();
    }

    private MainActivity mainActivity;

    /**
     * Builds a Locale from the language code, hands it to LocaleUtils with the application and
     * current configuration, then recreates the host activity so its screens are rebuilt.
     */
    public void setLocale(String lang) {
        LocaleUtils.setLocale(new Locale(lang));
        LocaleUtils.updateConfig(mainActivity.getApplication(), mainActivity.getBaseContext().getResources().getConfiguration());
        mainActivity.recreate();
    }

    /**
     * Sets each switch summary from its cached flag. The quantity switch also gates the buttons
     * switch.
     */
    protected void switchPreferences() {

        if (isSwitchDelete) {
            mSwitchPreferenceDelete.setSummary(getResources().getString(R.string.confirm));
        } else mSwitchPreferenceDelete.setSummary(getResources().getString(R.string.not_confirm));
        if (isSwitchPrice) {
            mSwitchPreferencePrice.setSummary(getResources().getString(R.string.use));
        } else mSwitchPreferencePrice.setSummary(getResources().getString(R.string.do_not_use));
        if (isSwitchQty) {
            mSwitchPreferenceQty.setSummary(getResources().getString(R.string.use));
            mSwitchPreferenceButtons.setEnabled(true); // enabled switch Buttons
        } else {
            mSwitchPreferenceQty.setSummary(getResources().getString(R.string.do_not_use));
            mSwitchPreferenceButtons.setEnabled(false); // disabled switch Buttons
            // With quantity off, buttons is forced off. setChecked writes the value, so the
            // listener may fire again for switchButtons; that pass reads false and does not enter
            // this branch again.
            if (isSwitchButtons) {
                isSwitchButtons = false;
                mSwitchPreferenceButtons.setChecked(false);
            }
        }
        // Checked after the quantity block, so a buttons switch that was just cleared shows the
        // "do not use" summary.
        if (isSwitchButtons) {
            mSwitchPreferenceButtons.setSummary(getResources().getString(R.string.use));
        } else mSwitchPreferenceButtons.setSummary(getResources().getString(R.string.do_not_use));
    }

    /**
     * Shows the up indicator, sets the settings title and clears the toolbar subtitle left by
     * other screens.
     */
    public void updateActionBar() {
        mainActivity.setHomeAsUpIndicator(true);
        mainActivity.setTitle(getString(R.string.title_settings));
        mainActivity.mToolBarMain.setSubtitle(null);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onResume() {
        super.onResume(); // keys for preferences listener
        // Paired with the unregister in onPause, so changes are handled only while the screen is
        // in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // set summary for language preferences
        mListPreferenceLanguage.setSummary(mListPreferenceLanguage.getEntry());
        // set summary for TextSize preferences
        mListPreferenceTextSize.setSummary(mListPreferenceTextSize.getEntry());
        // Summaries are recomputed on each resume, because changes made while paused reach no
        // listener.
        switchPreferences();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
