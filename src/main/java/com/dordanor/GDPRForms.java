package com.dordanor;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.PopupMessageDialogFragment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The consent the GDPR asks of users in the European Economic Area and the UK before their photos
 * are processed and stored for them. It is asked once, on the onboarding's GDPR page or before a
 * purchase, and remembered in the user preferences.
 */
public class GDPRForms {
    public static final String GDPR_TERMS_LINK = "https://photo-app.example/privacy-policy";
    private static final String PREF_GDPR_CONSENT = "GDPRConsentGiven";

    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT",
            "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"));

    /**
     * The country of the SIM card, else of the network, else of the device's locale.
     */
    public static boolean isGDPRCountry(Context context) {
        String country = null;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            country = telephony.getSimCountryIso();
            if (TextUtils.isEmpty(country))
                country = telephony.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country))
            country = Locale.getDefault().getCountry();
        return country != null && GDPR_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }

    public static boolean needToShowGDPRForm() {
        return isGDPRCountry(Application.get()) && !Library.getDefaultUserPrefs().getBoolean(PREF_GDPR_CONSENT, false);
    }

    /**
     * Records that the user agreed.
     */
    public static void setConsentGiven() {
        EventLogger.logEvent("GDPR_CONSENT_GIVEN");
        Library.getDefaultUserPrefs().put(PREF_GDPR_CONSENT, true);
        Library.getDefaultUserPrefs().flush();
    }

    /**
     * Asks for the consent in a popup; onAgreed runs once the user agreed. A cancelable form can
     * also be declined, which does nothing.
     */
    public static void showGDPRForm(BaseActivity activity, boolean cancelable, final Runnable onAgreed) {
        EventLogger.logEvent("GDPR_SHOW_FORM");
        PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "GDPR",
                Application.get().getAssetsProvider().getMainAppIcon(),
                StringsLocalizer.localize("Your privacy"), getConsentText(),
                StringsLocalizer.localize("I agree"), cancelable ? StringsLocalizer.localize("Not now") : null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setConsentGiven();
                        if (onAgreed != null)
                            onAgreed.run();
                    }
                }, null, GDPR_TERMS_LINK);
    }

    public static String getConsentText() {
        return StringsLocalizer.localize("{APP} keeps the photos you scan, and the details you add to them, to show them to you, back them up and share them as you ask. We never sell them. Tap to read our privacy policy.")
                .replace("{APP}", Application.getLocalizedName());
    }
}
