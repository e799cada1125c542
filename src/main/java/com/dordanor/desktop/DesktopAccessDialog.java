/*
 * Shows a full-screen dialog for reaching the user's scans from a computer. Its body is a memo
 * built from a JSON asset with the user's current email filled in. The memo reports actions by
 * name. "MAIL" validates the typed address and saves it on the account, then sends a portal link
 * on a background thread and shows the result on the UI thread. "QR" closes this dialog and opens
 * a QR reader that carries the stored callback. Any other action only closes the dialog.
 */
package com.dordanor.desktop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.QRReaderDialog;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.util.HashMap;

public class DesktopAccessDialog extends DordanorDialogFragment
{
    /**
     * Handed on unchanged to the QRReaderDialog that the QR action opens.
     */
    private final QRReaderDialog.QRReaderCallback mReaderCallback;

    /**
     * Used by the framework when it recreates the dialog (e.g. the screen turns); a code read then
     * is reported to no callback.
     */
    public DesktopAccessDialog()
    {
        this(null);
    }

    public DesktopAccessDialog(QRReaderDialog.QRReaderCallback readerCallback)
    {
        mReaderCallback = readerCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Root view
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.container_and_toolbar, container, false);

        // Toolbar
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // The toolbar starts flat, and the scroll listener below raises it once the memo scrolls.
        toolbar.setElevation(0);
        toolbar.setNavigationIcon(IconFactory.getIconDrawable("item/controllers/close", StyleGuide.COLOR.TITLE));
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Allows dismissal even after the activity has saved its state, when a plain
                // dismiss would throw.
                dismissAllowingStateLoss();
            }
        });

        // Create memo
        final NataliTaliMemo accessMemo = new NataliTaliMemo(inflater.getContext(), getMemoStr(), new NataliTaliMemo.OnActionListenerWithData()
        {
            @Override
            public void doActionWithData(NataliTaliMemo memo, String action)
            {
                // Action names are matched case-insensitively, so "mail" or "Mail" also take this
                // branch.
                if (action.compareToIgnoreCase("MAIL") == 0)
                {
                    String mail = memo.getTextFromTextField("MAIL");
                    CloudUploader.getUserMail();
                    // An invalid address only shows an error: the loader is not yet shown and the
                    // account stays unchanged.
                    if (!AccountView.isValidEmail(mail))
                    {
                        PopupMessageDialogFragment.showErrorMessage(getLifecycleActivity(), "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
                        return;
                    }

                    // Show loading
                    LoadingFragment.showLoading(getLifecycleActivity().getSupportFragmentManager());

                    // The first Runnable runs when the address is saved. The second runs when the
                    // address already belongs to another app's account.
                    AccountView.changeUserMail(getLifecycleActivity(), CloudUploader.getInstance(), mail, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Send the portal link in the background
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Send the link
                                    boolean success = CloudUploader.getInstance().sendPortalLink();

                                    // Return to main thread
                                    memo.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Close loader
                                            LoadingFragment.closeLoading(getLifecycleActivity().getSupportFragmentManager());

                                            // Close the mail prompt
                                            PopupMessageDialogFragment.dismiss(getLifecycleActivity().getSupportFragmentManager(), "MAIL_PROMPT");

                                            if (success)
                                            {
                                                // Two localized sentences, joined by two <br> breaks
                                                // into one message.
                                                String message = String.format("%s<br><br>%s", StringsLocalizer.localize(
                                                                "Check your email from your computer - we’ve sent you a link to view your scanned photos on your computer."),
                                                        StringsLocalizer.localize("Check your Spam folder in case you don’t see it in your inbox."));
                                                EventLogger.logEvent("SENDTODESKTOP_SENT");
                                                PopupMessageDialogFragment.show(getLifecycleActivity().getSupportFragmentManager(), "main/done", "Done!", message, null, "Close", null);
                                            }
                                            else
                                            {
                                                PopupMessageDialogFragment.showErrorMessage(getLifecycleActivity(), "Something went wrong, please try again later.");
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
                    }, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The loader is closed before the error popup, so the popup is not
                            // left under a spinner.
                            LoadingFragment.closeLoading(getLifecycleActivity().getSupportFragmentManager());
                            EventLogger.logEvent("SENDTODESKTOP_MAIL_BELONGS_TO_OTHER_APP");
                            String errorMessage = "It looks like this email address is already associated with another app by Acme Apps. Try another email address or contact Support.";
                            PopupMessageDialogFragment.showErrorMessage(getLifecycleActivity(), errorMessage);
                        }
                    }, "SENDTODESKTOP", false, false);
                }
                else if (action.compareToIgnoreCase("QR") == 0)
                {
                    // This dialog closes first, so the QR reader does not open on top of it.
                    dismissAllowingStateLoss();
                    new QRReaderDialog().setCallback(mReaderCallback).show(getLifecycleActivity().getSupportFragmentManager(), "QRReader");
                }
                else
                {
                    dismissAllowingStateLoss();
                }
            }
        });
        ((ViewGroup)rootView.findViewById(R.id.container)).addView(accessMemo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        accessMemo.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        accessMemo.setOnScrollListener(new View.OnScrollChangeListener()
        {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
            {
                // When scrolled show elevation
                toolbar.setElevation(scrollY == 0 ? 0 : 20);
            }
        });

        return rootView;
    }

    private String getMemoStr()
    {
        // Keys are placeholder tokens from the memo JSON, each paired with the text that goes in
        // its place.
        HashMap<String, String> additionalInfo = new HashMap<>();
        additionalInfo.put("<EMAIL>", CloudUploader.getUserMail());

        String bgColor = "";
        if (Application.get().isMiniApp())
        {
            // Mini-apps get a ready-made JSON key/value pair, ending in a comma, at the BG_COLOR
            // placeholder. Other apps put empty text there.
            bgColor = "\"BgColor\" : \"LIGHT_BG_MINIAPPS\",";
        }
        additionalInfo.put("<BG_COLOR>", bgColor);

        // Reads memos/computer_access.json from the app assets together with the placeholder map,
        // and returns the resulting memo text.
        return AssetsUtils.loadJsonFromAssets(getContext(), "memos/computer_access.json", additionalInfo);
    }
}
