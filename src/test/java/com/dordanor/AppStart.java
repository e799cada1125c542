package com.dordanor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Library;
import com.dordanor.stubs.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.URL;
import java.util.List;

/**
 * The start command (README): Robolectric plays the host. It starts the manifest's launcher activity
 * through its lifecycle, lets the main looper run, writes target/start.png and prints the texts on the
 * screen. The backend stand-in runs in-process meanwhile, on the port of the app's server url, keeping
 * its data in target/backend. Not part of the plain test run (its name doesn't match surefire's test
 * patterns).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // the backend stand-in, in-process on the port of the server url the app uses
        URL server = new URL(System.getProperty("dordanor.server.url", ctx.getString(com.dordanor.base.R.string.cloud_server_url)));
        BackendServer backend = null;
        try {
            backend = BackendServer.start(server.getPort(), new File("target/backend"));
        } catch (BindException exc) {
            System.out.println("Port " + server.getPort() + " is taken: the app uses the server already there.");
        }
        try {
            start(ctx);
            System.out.println("Backend " + server + " (data in target/backend), cloud user: "
                + Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getString("UserId", "none yet"));
        } finally {
            if (backend != null) {
                backend.stop();
            }
        }
    }

    private void start(android.content.Context ctx) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty()) {
            fail("The manifest names no launcher activity yet: there is nothing to start.");
        }
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            // real time too, for the app's talks with the backend
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + cls.getName() + "; screen written to " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
