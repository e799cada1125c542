package com.dordanor.desktop;

import static com.dordanor.AppScreens.backendState;
import static com.dordanor.AppScreens.find;
import static com.dordanor.AppScreens.fragment;
import static com.dordanor.AppScreens.idle;
import static com.dordanor.AppScreens.startOnAlbum;
import static com.dordanor.AppScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.FlashState;
import androidx.fragment.app.DialogFragment;

import com.dordanor.AppScreens;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Library;
import com.dordanor.QRReaderDialog;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.base.R;
import com.dordanor.stubs.backend.BackendServer;
import com.google.mlkit.common.internal.MlKitInitProvider;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The computer-access dialog, opened by its link: the mail is checked, then the backend sends the
 * link to it; or the QR reader reads the code on the computer's screen and logs the computer in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DesktopAccessDialogTest {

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
        System.clearProperty("dordanor.camera.jpeg");
    }

    private static BaseMainActivity openDialog() {
        return startOnAlbum(new Intent(Intent.ACTION_VIEW, Uri.parse("dordanor://desktopaccess")));
    }

    private static NataliTaliMemo memo(BaseMainActivity activity) {
        return find(((DialogFragment) fragment(activity, "DESKTOP_ACCESS")).getView(), NataliTaliMemo.class, null);
    }

    private static void sendTo(NataliTaliMemo memo, String mail) {
        find(memo, EditText.class, null).setText(mail);
        find(memo, TextView.class, "Send me the link").performClick();
    }

    private JSONArray outbox() throws Exception {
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
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("isn’t valid"));

        ShadowAlertDialog.reset();
        sendTo(memo, "taken@example.com");
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(EventLogger.loggedEvent("SENDTODESKTOP_MAIL_BELONGS_TO_OTHER_APP"));
        assertEquals(0, outbox().length());

        sendTo(memo, "Me@Example.com");
        waitFor("the link", () -> EventLogger.loggedEvent("SENDTODESKTOP_SENT"));
        JSONObject mail = outbox().getJSONObject(0);
        assertEquals("me@example.com", mail.getString("To"));
        assertEquals("Your photos on your computer", mail.getString("Subject"));
        assertEquals(1, outbox().length());
    }

    @Test
    public void qrCodeOnTheComputerLogsItIn() throws Exception {
        // the camera stand-in answers stills with this file; the reader only looks at frames
        File still = File.createTempFile("still", ".jpg");
        Files.write(still.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
        System.setProperty("dordanor.camera.jpeg", still.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the system starts the manifest's providers; Robolectric leaves that to the test
        Robolectric.setupContentProvider(MlKitInitProvider.class, "com.dordanor.base.mlkitinitprovider");

        BaseMainActivity activity = openDialog();
        memo(activity).findInnerViewWithTag("QR").performClick();
        idle(500);
        assertNull(fragment(activity, "DESKTOP_ACCESS"));
        QRReaderDialog reader = (QRReaderDialog) fragment(activity, "QRReader");
        Field analysis = QRReaderDialog.class.getDeclaredField("imageAnalysis");
        analysis.setAccessible(true);
        waitFor("the camera", () -> analysis.get(reader) != null);
        reader.getView().findViewById(R.id.okBtn).performClick();

        // a camera frame of the code on the computer's screen
        reader.analyze(qrFrame("Dordanor-QR: c0de42", 320, 240));
        waitFor("the login", () -> fragment(activity, "QRReader") == null);
        String userId = Library.getDefaultUserPrefs("Cloud").getString("UserId");
        assertEquals(userId, backendState(mDir).getJSONObject("QrLogins").getJSONObject("c0de42").getString("UserId"));
    }

    /** A YUV frame whose luminance shows the QR code of text in the middle. */
    private static ImageProxy qrFrame(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] luma = new byte[width * height];
        Arrays.fill(luma, (byte) 0xff);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    luma[(y + (height - code.getHeight()) / 2) * width + x + (width - code.getWidth()) / 2] = 0;
                }
            }
        }
        byte[] chroma = new byte[width * height / 4];
        Arrays.fill(chroma, (byte) 0x80);
        Image image = new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return width; }
            public int getHeight() { return height; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return new Plane[] { plane(luma, width), plane(chroma, width / 2), plane(chroma, width / 2) }; }
            public void close() { }
        };
        ImageInfo info = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0, 0, new Matrix(), FlashState.UNKNOWN);
        return new ImageProxy() {
            public void close() { }
            public Rect getCropRect() { return new Rect(0, 0, width, height); }
            public void setCropRect(Rect rect) { }
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getHeight() { return height; }
            public int getWidth() { return width; }
            public PlaneProxy[] getPlanes() { return new PlaneProxy[0]; }
            public ImageInfo getImageInfo() { return info; }
            public Image getImage() { return image; }
        };
    }

    private static Image.Plane plane(byte[] data, int rowStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return 1; }
            public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
        };
    }
}
