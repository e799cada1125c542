/*
 * Tests the computer-access dialog against a local backend whose state is stored in a temporary
 * directory for each test. The mail path types an address into the dialog's memo and presses send.
 * It then checks the alert that appears, the events logged and the outbox in the backend state,
 * including a run where the server stops partway through. The QR path writes a code image, sets
 * its path in a system property, and opens the reader from the dialog. It then checks that a
 * matching code records a login under the device's user id. tearDown stops the server and clears
 * the property so that no test sees the previous test's image.
 */
package com.dordanor.desktop;

import static com.dordanor.AppScreens.backendState;
import static com.dordanor.AppScreens.find;
import static com.dordanor.AppScreens.fragment;
import static com.dordanor.AppScreens.idle;
import static com.dordanor.AppScreens.logged;
import static com.dordanor.AppScreens.openSideMenu;
import static com.dordanor.AppScreens.startMlKit;
import static com.dordanor.AppScreens.startOnAlbum;
import static com.dordanor.AppScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dordanor.AppScreens;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Library;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.base.R;
import com.dordanor.stubs.backend.BackendServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The computer-access dialog, opened by its link or the side menu: the mail is checked, then the backend sends the
 * link to it; or the QR reader reads the code on the computer's screen through the camera and logs the computer in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DesktopAccessDialogTest {

    /**
     * The directory the backend keeps its state in; backendState reads the outbox and the QR
     * logins back from it.
     */
    private File mDir;
    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mDir = Files.createTempDirectory("backend").toFile();
        mServer = AppScreens.startBackend(mDir);
    }

    @After
    public void tearDown() {
        AppScreens.stopBackend(mServer);
        // Clears the image path set by cameraSees so that it does not carry over into the next
        // test.
        System.clearProperty("dordanor.camera.jpeg");
    }

    private static BaseMainActivity openDialog() {
        // The deep link starts the album screen with the access dialog already opened.
        return startOnAlbum(new Intent(Intent.ACTION_VIEW, Uri.parse("dordanor://desktopaccess")));
    }

    private static NataliTaliMemo memo(BaseMainActivity activity) {
        // The dialog is found by its fragment tag DESKTOP_ACCESS, and its memo lies inside its
        // view.
        return find(((DialogFragment) fragment(activity, "DESKTOP_ACCESS")).getView(), NataliTaliMemo.class, null);
    }

    private static void sendTo(NataliTaliMemo memo, String mail) {
        // Fills the memo's first EditText and presses the button whose text is "Send me the link".
        find(memo, EditText.class, null).setText(mail);
        find(memo, TextView.class, "Send me the link").performClick();
    }

    private JSONArray outbox() throws Exception {
        // The mails the backend has sent, in order, read from its stored state.
        return backendState(mDir).getJSONArray("Outbox");
    }

    @Test
    public void mailIsCheckedThenTheLinkIsSent() throws Exception {
        // another account has this address already
        String other = Grease.executeCommandWithToken("api/v2/user", new JSONObject().put("Command", "CreateUser"), null)
                .getJSONObject("AccessToken").getString("Token");
        Grease.executeCommandWithToken("api/v2/user", new JSONObject().put("Command", "UpdateUser")
                .put("User", new JSONObject().put("UserMail", "taken@example.com")), other);

        BaseMainActivity activity = openDialog();
        NataliTaliMemo memo = memo(activity);

        sendTo(memo, "not a mail");
        idle(100);
        // The malformed address is refused with an alert about a mail that isn't valid.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("isn’t valid"));

        // Clearing the latest dialog lets waitFor detect only a new alert.
        ShadowAlertDialog.reset();
        sendTo(memo, "taken@example.com");
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(EventLogger.loggedEvent("SENDTODESKTOP_MAIL_BELONGS_TO_OTHER_APP"));
        // The refused address sends no mail.
        assertEquals(0, outbox().length());

        sendTo(memo, "Me@Example.com");
        waitFor("the link", () -> EventLogger.loggedEvent("SENDTODESKTOP_SENT"));
        JSONObject mail = outbox().getJSONObject(0);
        // The mixed-case address is stored and sent in lower case, and only this one mail is in
        // the outbox.
        assertEquals("me@example.com", mail.getString("To"));
        assertEquals("Your photos on your computer", mail.getString("Subject"));
        assertEquals(1, outbox().length());

        // the mail is taken, then the server can't be reached for the link
        ShadowAlertDialog.reset();
        sendTo(memo, "you@example.com");
        // Polls the stored state until the address has been saved, so that the server is stopped
        // only after the first step and the failure falls on sending the link.
        while (!backendState(mDir).toString().contains("you@example.com")) {
            Thread.sleep(20);
        }
        Thread.sleep(500);
        mServer.stop();
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Something went wrong"));
    }

    @Test
    public void theDialogStaysOpenWhenTheScreenTurns() throws Exception {
        Library.getDefaultUserPrefs().put("TutorialShown", true);
        ActivityController<BaseMainActivity> app = Robolectric.buildActivity(BaseMainActivity.class).setup();
        openSideMenu(app.get()).findInnerViewWithTag("DESKTOP").performClick();
        idle(500);
        // Recreating the activity simulates a rotation, and the dialog fragment must come back
        // added.
        app.recreate();
        idle(500);
        assertTrue(fragment(app.get(), "DESKTOP_ACCESS").isAdded());
    }

    @Test
    public void qrCodeOnTheComputerLogsItIn() throws Exception {
        // The camera is allowed before the reader opens, so it starts at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        startMlKit();
        // the camera first sees another code
        cameraSees("https://example.com/c0de42");

        BaseMainActivity activity = startOnAlbum(null);
        openSideMenu(activity).findInnerViewWithTag("DESKTOP").performClick();
        idle(500);
        memo(activity).findInnerViewWithTag("QR").performClick();
        idle(500);
        // Tapping QR closes the access dialog and opens the QRReader fragment.
        assertNull(fragment(activity, "DESKTOP_ACCESS"));
        View reader = fragment(activity, "QRReader").getView();
        // The preview gains a child once the camera has started, and only then is OK pressed.
        waitFor("the camera", () -> ((ViewGroup) reader.findViewById(R.id.preview)).getChildCount() > 0);
        reader.findViewById(R.id.okBtn).performClick();
        // A code that does not carry the app's prefix is only logged, and the reader stays open.
        waitFor("the other code", () -> logged("QRReader", "Not a dordanor QR https://example.com/c0de42"));
        assertTrue(fragment(activity, "QRReader").isAdded());

        // then the code on the computer's screen
        cameraSees("Dordanor-QR: c0de42");
        waitFor("the login", () -> fragment(activity, "QRReader") == null);
        String userId = Library.getDefaultUserPrefs("Cloud").getString("UserId");
        // The backend records the login under the code's text, with the user id this device holds
        // in its Cloud prefs.
        assertEquals(userId, backendState(mDir).getJSONObject("QrLogins").getJSONObject("c0de42").getString("UserId"));
    }

    @Test
    public void okWithoutCameraThenPermittedOnReturnReadsTheCode() throws Exception {
        // The camera starts out refused, so pressing OK cannot start reading.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        startMlKit();
        cameraSees("Dordanor-QR: c0de43");
        Library.getDefaultUserPrefs().put("TutorialShown", true);
        ActivityController<BaseMainActivity> controller = Robolectric.buildActivity(BaseMainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("dordanor://desktopaccess"))).setup();
        BaseMainActivity activity = controller.get();
        idle(500);
        memo(activity).findInnerViewWithTag("QR").performClick();
        idle(500);
        // OK while the camera is refused: the tutorial goes
        fragment(activity, "QRReader").getView().findViewById(R.id.okBtn).performClick();
        idle(500);
        // the camera allowed in the settings, then back in the app: the reader reads on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Running the lifecycle from pause back to resume acts like a return from the settings,
        // after which the now-granted camera reads the code.
        controller.pause().stop().restart().start().resume();
        waitFor("the login", () -> fragment(activity, "QRReader") == null);
        assertTrue(backendState(mDir).getJSONObject("QrLogins").has("c0de43"));
    }

    /** Points the camera stand-in at a JPEG of the QR code of the text. */
    private static void cameraSees(String text) throws Exception {
        // Encodes the text as a 640 by 480 QR matrix.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
        int[] pixels = new int[640 * 480];
        for (int i = 0; i < pixels.length; i++) {
            // Row-major order: index i maps to column i % 640 and row i / 640, so index 641 is
            // column 1, row 1.
            pixels[i] = code.get(i % 640, i / 640) ? Color.BLACK : Color.WHITE;
        }
        File jpeg = File.createTempFile("code", ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The temporary JPEG's path is passed on through the system property that tearDown clears.
        System.setProperty("dordanor.camera.jpeg", jpeg.getPath());
    }
}
