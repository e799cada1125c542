package com.dordanor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.FileUtils;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.base.R;
import com.dordanor.stubs.backend.BackendServer;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * For tests that drive the started app: the main looper, views by type and text, the dialogs by
 * tag, and the backend stand-in with a signed-in user.
 */
public final class AppScreens {
    private AppScreens() {}

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Deletes every album of the default library, so that a test starts with none. */
    public static void deleteAlbums() {
        for (File old : Library.getDefault().listAlbums(false)) {
            FileUtils.deleteFile(old, false);
        }
    }

    /** A made album page, three dark photos on a light page, saved as a new shot of the album. */
    public static File makePage(File albumDir) throws Exception {
        Bitmap page = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.rgb(238, 234, 226));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(40, 45, 60));
        canvas.drawRect(80, 100, 420, 500, paint);
        paint.setColor(Color.rgb(90, 50, 40));
        canvas.drawRect(500, 120, 1120, 480, paint);
        paint.setColor(Color.rgb(30, 70, 40));
        canvas.drawRect(300, 580, 900, 860, paint);
        File shot = Library.newPhotoFile(albumDir);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            page.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return shot;
    }

    /**
     * A light page with dark photos (left, top, right, bottom), each a shade lighter than the one
     * before, written to the file as a JPEG.
     */
    public static File writePage(File file, Rect... photos) throws Exception {
        Bitmap page = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.rgb(240, 236, 228));
        Paint paint = new Paint();
        int shade = 40;
        for (Rect photo : photos) {
            paint.setColor(Color.rgb(shade, shade + 10, shade + 20));
            canvas.drawRect(photo, paint);
            shade += 30;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, 50, 300, condition);
    }

    /**
     * Checks the condition after each run of the main looper, whose clock moves on stepMs each
     * time (0: only what is due runs), at most tries times.
     */
    public static void waitFor(String what, long stepMs, int tries, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < tries; i++) {
            idle(stepMs);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** The first shown view of the type (with this text, unless null) under root. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        return type.cast(find(root, view -> type.isInstance(view) && view.isShown()
                && (text == null || (view instanceof TextView && ((TextView) view).getText().toString().contains(text)))));
    }

    /** The first view under root, root included, that passes the test, depth first. */
    public static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Fragment fragment(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A view of the type (with this text, unless null) in the fragment with the tag, or in any shown fragment. */
    public static <T extends View> T findIn(FragmentActivity activity, String tag, Class<T> type, String text) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if ((tag == null || tag.equals(fragment.getTag())) && fragment.getView() != null) {
                T found = find(fragment.getView(), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The memo of the side menu the album's menu button opens. */
    public static NataliTaliMemo openSideMenu(BaseMainActivity activity) {
        Controller album = activity.getControllerStack().getTopController();
        ViewGroup toolbar = album.getView().findViewById(R.id.toolbar);
        // the menu button is the bar's left view, its first child
        toolbar.getChildAt(0).performClick();
        idle(500);
        return find(activity.getControllerStack().getTopController().getView(), NataliTaliMemo.class, null);
    }

    /** Android starts the manifest's ML Kit provider once per process; Robolectric leaves that to the test. */
    public static void startMlKit() {
        try {
            MlKitContext.getInstance();
        } catch (IllegalStateException notYet) {
            Robolectric.setupContentProvider(MlKitInitProvider.class, "com.dordanor.base.mlkitinitprovider");
        }
    }

    /** Whether the log has a line of the tag that contains the text. */
    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The app started after its tutorial was seen: the album home, then the intent (or none). */
    public static BaseMainActivity startOnAlbum(Intent intent) {
        Library.getDefaultUserPrefs().put("TutorialShown", true);
        BaseMainActivity activity = Robolectric.buildActivity(BaseMainActivity.class, intent).setup().get();
        idle(500);
        return activity;
    }

    /**
     * Starts the backend stand-in on the folder, points the app at it and signs in a new anonymous user there.
     */
    public static BackendServer startBackend(File dir) throws Exception {
        BackendServer server = BackendServer.start(0, dir);
        System.setProperty("dordanor.server.url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + "/");
        JSONObject user = Grease.executeCommandWithToken("api/v2/user", new JSONObject().put("Command", "CreateUser"), null);
        UserPrefs prefs = Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE);
        prefs.clear();
        prefs.put("Token", user.getJSONObject("AccessToken").getString("Token"));
        prefs.put("UserId", user.getJSONObject("User").getString("UserId"));
        prefs.flush();
        return server;
    }

    public static void stopBackend(BackendServer server) {
        server.stop();
        System.clearProperty("dordanor.server.url");
    }

    /** The server's state.json: users, sent mails ("Outbox"), QR logins. */
    public static JSONObject backendState(File dir) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, "state.json").toPath()), "UTF-8"));
    }
}
