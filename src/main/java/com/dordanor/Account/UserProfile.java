/*
 * Static helpers that build NataliTaliMemo layouts as JSON-shaped strings. fillProfileMemo reads
 * login and plan state from CloudUploader, plus an optional stats dictionary, and returns one
 * "Scroll" layout made of a header, a framed plan block and a list of menu entries.
 * createSettingsMemo wraps settingsLayout in a memo whose listener rebuilds the layout after each
 * change. menuItem ends every entry with a comma, and the templates rely on that when they
 * concatenate entries.
 */
package com.dordanor.Account;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The profile and settings pages of the account screen. AccountView shows the profile layout in its
 * SHOW_ACCOUNT state and handles the navigation tags it emits (DO_UPGRADE, GO_LOGIN, FINISH_REG,
 * DO_EDIT_PROFILE, DO_VIEW_SUBSCRIPTION, DO_SWITCH_ONETIME, DO_SETTINGS, DO_LOG_OUT); the tags that
 * only the profile knows are handled in doAction. The settings page handles its own actions.
 */
public class UserProfile {

    /**
     * Only static members; no instances are made.
     */
    private UserProfile() {}

    /**
     * The profile page layout: who the user is, the plan and its state, the album and photo counts
     * once the stats scan has posted them, and the actions that fit the account's state.
     */
    public static String fillProfileMemo(CloudUploader uploader, NSDictionary stats) {
        boolean loggedIn = CloudUploader.isLoggedIn();
        // active means logged in and not expired; the plan and menu branches below test it.
        boolean active = loggedIn && !CloudUploader.isExpired();

        // The name line falls back to the first identity the user has, then to a plain title.
        String identity = CloudUploader.getUserMail();
        if (identity.length() == 0)
            identity = uploader.getUserPhone();
        if (identity.length() == 0)
            identity = CloudUploader.getGoogleMail();
        // Without a display name the identity moves up to the name line and is cleared, so it is
        // not shown twice. Example: no name, no mail, a phone set gives a header that is only the
        // phone number, in h3.
        String name = CloudUploader.getUserDisplayName().trim();
        if (name.length() == 0) {
            name = identity.length() > 0 ? identity : StringsLocalizer.localize("Your account");
            identity = "";
        }
        // Every text placed inside the layout's quoted strings goes through
        // NataliTaliMemo.safeString.
        String header = "<h3>" + NataliTaliMemo.safeString(name) + "</h3>";
        if (identity.length() > 0)
            header += NataliTaliMemo.safeString(identity);

        // The plan: an unlock wins over everything, an expired account is offered a renewal, and a
        // free one an upgrade.
        String plan;
        String planDetails = "";
        boolean offerUpgrade = false;
        // Branch order decides the plan line. Example: logged in, expired and not upgraded takes
        // the second branch and gets a renew button; logged in, active but with no backup SKU
        // falls through to "Free account".
        if (CloudUploader.isUpgraded()) {
            plan = StringsLocalizer.localize("All premium features are unlocked");
        } else if (loggedIn && CloudUploader.isExpired()) {
            plan = StringsLocalizer.localize("Your account has expired");
            planDetails = StringsLocalizer.localize("Renew your account to keep all your photos safe and accessible.");
            offerUpgrade = true;
        } else if (active && CloudUploader.getBackupSKU() != null) {
            plan = getPlanName(uploader);
            Date expireDate = CloudUploader.getBackupPlanExpireDate();
            if (expireDate != null) {
                // A one-time or cancelled plan will not renew, so its date reads "Valid until";
                // otherwise "Renews on". The date uses the default locale's date format.
                String until = (CloudUploader.isOnetimePlan() || uploader.isBackupCancelled()) ? "Valid until {DATE}" : "Renews on {DATE}";
                planDetails = StringsLocalizer.localize(until).replace("{DATE}", SimpleDateFormat.getDateInstance().format(expireDate));
            }
            // The payment warning is added after a line break even when there is no date line
            // before it.
            if (uploader.isBackupBillingIssue())
                planDetails += "<br>" + StringsLocalizer.localize("There is a problem with your payment. Please check your subscription.");
        } else {
            plan = StringsLocalizer.localize("Free account");
            planDetails = StringsLocalizer.localize("Upgrade to unlock all premium features.");
            offerUpgrade = true;
        }

        String planText = "<r>" + plan + "</r>";
        if (planDetails.length() > 0)
            planText += "<br>" + planDetails;
        // The frame starts as one Text entry; later entries are appended with a leading comma so
        // the frame's list stays well-formed.
        String frame = String.format("{ \"Type\" : \"Text\", \"Style\" : \"item\", \"Text\" : \"%s\", \"TextColor\" : \"TITLE\" }", NataliTaliMemo.safeString(planText));

        // The counts are absent while a stats scan runs.
        if (stats != null && stats.containsKey("AlbumsCount") && stats.containsKey("PhotosCount")) {
            // The counts are cast from NSNumber, so the stats dictionary must hold numbers under
            // these keys.
            int albums = ((NSNumber) stats.objectForKey("AlbumsCount")).intValue();
            int photos = ((NSNumber) stats.objectForKey("PhotosCount")).intValue();
            // Both counts are turned into local digits before they are put in the localized
            // template.
            String counts = StringsLocalizer.localize("{ALBUMS} albums, {PHOTOS} photos")
                    .replace("{ALBUMS}", StringsLocalizer.toLocalDigits(String.valueOf(albums)))
                    .replace("{PHOTOS}", StringsLocalizer.toLocalDigits(String.valueOf(photos)));
            frame += String.format(",{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Style\" : \"item\", \"Text\" : \"%s\", \"TextColor\" : \"TEXT_BODY\" }", NataliTaliMemo.safeString(counts));
        }
        // The label follows the branch that set offerUpgrade: "Renew account" when logged in and
        // expired, otherwise "Upgrade"; both carry the DO_UPGRADE tag.
        if (offerUpgrade)
            frame += String.format(",{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"DO_UPGRADE\" }", NataliTaliMemo.safeString(StringsLocalizer.localize(loggedIn && CloudUploader.isExpired() ? "Renew account" : "Upgrade")));

        // Each appended entry ends with a comma, so the closing BigSpace in the final template can
        // follow the items directly.
        StringBuilder items = new StringBuilder();
        // The login link is offered only when logged out, followed by a space before the menu
        // entries.
        if (!loggedIn)
            items.append(String.format("{ \"Type\" : \"Text\", \"Text\" : \"%s <u>%s</u>\", \"Tag\" : \"GO_LOGIN\" },{ \"Type\" : \"BigSpace\" },", NataliTaliMemo.safeString(StringsLocalizer.localize("Have an account?")), NataliTaliMemo.safeString(StringsLocalizer.localize("Log in"))));
        // Exactly one of these two entries is shown: registration until signup is complete, then
        // the details page.
        if (!AccountView.isUserSignupComplete(uploader))
            items.append(menuItem("Finish registration", "menu/edit_details", "FINISH_REG"));
        else
            items.append(menuItem("Your details", "menu/edit_details", "DO_EDIT_PROFILE"));
        // The same condition as the plan branch with an expiry date: only an active account with a
        // backup SKU can view its subscription.
        if (active && CloudUploader.getBackupSKU() != null)
            items.append(menuItem("Your subscription", "main/cloud_backup", "DO_VIEW_SUBSCRIPTION"));
        // Switching is offered only from a recurring plan, monthly or yearly, on an active
        // account.
        if (active && (CloudUploader.isMonthlyPlan() || CloudUploader.isYearlyPlan()))
            items.append(menuItem("Switch to One-Time", "main/dordanor", "DO_SWITCH_ONETIME"));
        items.append(menuItem("Settings", "menu/options_item", "DO_SETTINGS"));
        // CONTACT_US is the tag handled in doAction.
        items.append(menuItem("Contact us", "menu/chat_item", "CONTACT_US"));
        if (loggedIn)
            items.append(menuItem("Log out", "main/log_out", "DO_LOG_OUT"));

        // Puts together the header text, the frame's entries and the menu entries, in that order.
        return String.format("{ \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\" },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Frame\", \"Shadow\" : \"NO\", \"Frame\" : [ %s ] },{ \"Type\" : \"BigSpace\" },%s{ \"Type\" : \"BigSpace\" }] }",
                header, frame, items);
    }

    /**
     * The settings page, a memo of its own: backing up over mobile data (turning it on asks first)
     * and the privacy and terms texts.
     */
    public static NataliTaliMemo createSettingsMemo(final FragmentManager fragmentManager, final Context context, final CloudUploader uploader) {
        // The listener gets every tapped tag; after a change it rebuilds the page through
        // settingsLayout, which reads the current setting again.
        return new NataliTaliMemo(context, settingsLayout(), new NataliTaliMemo.OnActionListenerWithData() {
            @Override
            public void doActionWithData(final NataliTaliMemo memo, String tag) {
                if (tag.equalsIgnoreCase("BACKUP_ON_CELL")) {
                    // Turning the setting off happens at once and logs 0; turning it on waits for
                    // the confirmation popup.
                    if (CloudUploader.getBackupOnCell()) {
                        EventLogger.logEvent("SETTINGS_BACKUP_ON_CELL", "On", 0);
                        CloudUploader.setBackupOnCell(false);
                        memo.refreshContent(settingsLayout());
                        return;
                    }
                    // Choosing "Close" changes nothing and the row keeps showing "Off".
                    PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/cloud_backup", "Back up over mobile data?",
                            "Backing up your photos over mobile data may use a large part of your data plan.", "Turn on", "Close", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    EventLogger.logEvent("SETTINGS_BACKUP_ON_CELL", "On", 1);
                                    CloudUploader.setBackupOnCell(true);
                                    // Once mobile data is allowed, a sync is asked for right away.
                                    uploader.requestSync();
                                    memo.refreshContent(settingsLayout());
                                }
                            });
                }
                // The context is cast to FragmentActivity, so the memo must be created with one.
                if (tag.equalsIgnoreCase("TERMS"))
                    AccountView.showTerms((FragmentActivity) context);
            }
        });
    }

    /**
     * Actions of the profile page that AccountView does not handle. It receives every tag of that
     * page, so other tags are ignored here.
     */
    public static void doAction(AppCompatActivity activity, String tag, NataliTaliMemo memo, CloudUploader uploader) {
        // Any other tag falls through here with no effect.
        if (tag.equalsIgnoreCase("CONTACT_US")) {
            EventLogger.logEvent("ACCOUNT_CONTACT_US");
            Utils.registerEmailAndOpenIntercom(activity);
        }
    }

    private static String settingsLayout() {
        // The on/off word is read again on each call, which is how refreshContent shows the new
        // state.
        String backupState = StringsLocalizer.localize(CloudUploader.getBackupOnCell() ? "On" : "Off");
        String backupText = StringsLocalizer.localize("Back up over mobile data") + ": <b>" + backupState + "</b>";
        // A separator sits between the two items; the trailing comma from each menuItem fits the
        // template's joins.
        return String.format("{ \"Scroll\" : [{ \"Type\" : \"MidSpace\" },%s{ \"Type\" : \"Seperator\" },%s{ \"Type\" : \"BigSpace\" }] }",
                menuItem(backupText, "main/sync", "BACKUP_ON_CELL"), menuItem("Privacy Policy and Terms", "menu/terms", "TERMS"));
    }

    private static String getPlanName(CloudUploader uploader) {
        // Used when the plan is none of one-time, yearly or monthly; one-time is tested first.
        String name = "Premium account";
        if (CloudUploader.isOnetimePlan())
            name = "One-time plan";
        else if (CloudUploader.isYearlyPlan())
            name = "Yearly plan";
        else if (CloudUploader.isMonthlyPlan())
            name = "Monthly plan";
        name = StringsLocalizer.localize(name);
        // The trial suffix is added after the plan name is localized, and is localized on its own.
        if (uploader.isFreeTrial())
            name += " (" + StringsLocalizer.localize("free trial") + ")";
        return name;
    }

    private static String menuItem(String text, String icon, String tag) {
        // The text is localized, then passed through safeString; the icon and tag are inserted as
        // given.
        return String.format("{ \"Type\" : \"Button\", \"Style\" : \"item\", \"Align\" : \"LEFT\", \"Color\" : \"TEXT_BODY\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"%s\", \"Text\" : \"%s\", \"Tag\" : \"%s\" },",
                icon, NataliTaliMemo.safeString(StringsLocalizer.localize(text)), tag);
    }
}
