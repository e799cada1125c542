/*
 * Drives CameraXActivity under Robolectric, with the JPEG written in setUp as the picture
 * StandInCamera captures, and checks results through the album directory, the ShotsCount value in
 * user prefs and the BROADCAST_CAMERA_DONE local broadcast. setUp writes that page, makes a fresh
 * album file and registers a receiver that sets mCameraDone. startCamera grants or denies the
 * camera permission before building the activity, and startPreview waits for the preview to be
 * visible before returning the shutter. Tests that capture call startPreview first and
 * finishWithDone last, which taps Done and waits for both the broadcast and the activity
 * finishing.
 */
package com.dordanor.CameraNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Album.AlbumHomeController;
import com.dordanor.AppScreens;
import com.dordanor.BaseMainActivity;
import com.dordanor.Camera.CaptureIndicatorDrawable;
import com.dordanor.CameraStandIn.StandInCamera;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.base.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The camera screen on the stand-in camera (StandInCamera): a capture of a made album page and an
 * import of two made JPEGs each end, after Done, with their photos in the album; a denied camera
 * permission shows its memo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraXActivityTest {

    /**
     * JUnit creates this folder before each test and deletes it after, so the page JPEGs written
     * here last for one test only.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Album directory passed to CameraXActivity in the intent extra and read back from disk by
     * countPhotos.
     */
    private File mAlbumDir;
    /**
     * Set by the receiver registered in setUp when BROADCAST_CAMERA_DONE arrives and never reset
     * within a test, so it only tells that the broadcast came at least once.
     */
    private boolean mCameraDone;

    /**
     * Runs before each test, so every test gets its own page file, a new album directory and a new
     * receiver.
     */
    @Before
    public void setUp() throws Exception {
        // A page with two photos is what the stand-in camera sees.
        System.setProperty(StandInCamera.PROPERTY_JPEG, AppScreens.writePage(mFolder.newFile("page.jpg"),
                new Rect(80, 100, 520, 520), new Rect(640, 300, 1120, 820)).getAbsolutePath());
        // The album that captures and imports are written into, made fresh by the default library.
        mAlbumDir = Library.getDefault().newAlbumFile();
        // The receiver listens on the application context's LocalBroadcastManager, so it hears the
        // done broadcast from whichever activity sends it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCameraDone = true;
            }
        }, new IntentFilter(CameraXActivity.BROADCAST_CAMERA_DONE));
    }

    /**
     * Polling helper used by most waits in this class; it passes 0 and 750 to AppScreens.waitFor,
     * and what names the awaited state.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        AppScreens.waitFor(what, 0, 750, condition);
    }

    /**
     * Matches a TextView only when its whole text equals text, since contentEquals compares the
     * full character sequence and a longer label does not match.
     */
    private static View findText(View root, String text) {
        return AppScreens.find(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    /**
     * The permission is set on the application shadow before the activity is built, so the
     * activity sees the chosen grant from its first lifecycle step.
     */
    private CameraXActivity startCamera(boolean permitted) {
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        }
        // The album directory goes in EXTRA_ALBUM_FILE so that captures land in mAlbumDir.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraXActivity.class).putExtra(CameraXActivity.EXTRA_ALBUM_FILE, mAlbumDir);
        // setup() runs the activity through create, start and resume and makes it visible, so its
        // views can be looked up right away.
        ActivityController<CameraXActivity> controller = Robolectric.buildActivity(CameraXActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * ShotsCount from the default user prefs, 0 when absent; tests read it before and after taps
     * to count saved shots.
     */
    private static int shots() {
        return Library.getDefaultUserPrefs().getInt("ShotsCount", 0);
    }

    /** The shutter, once the preview shows: the camera is bound. */
    private static View startPreview(CameraXActivity activity) throws Exception {
        final ViewGroup preview = activity.findViewById(R.id.preview_container);
        // The first child of the preview container becoming visible is taken as the camera being
        // bound, so the shutter is only returned after that.
        waitFor("the camera to start", () -> preview.getChildAt(0).getVisibility() == View.VISIBLE);
        return activity.findViewById(R.id.shutter);
    }

    /**
     * Counts photos by parsing the album directory on disk rather than through any screen, so it
     * sees exactly what the import wrote.
     */
    private static int countPhotos(File albumDir) {
        return Album.parseDirectory(albumDir).getQuads().size();
    }

    /**
     * Done must exist and become enabled before the click; the final wait needs both the broadcast
     * and isFinishing, so a screen that finishes without broadcasting fails here.
     */
    private void finishWithDone(final CameraXActivity activity) throws Exception {
        final View done = findText(activity.getWindow().getDecorView(), "Done");
        assertNotNull(done);
        waitFor("Done to be enabled", done::isEnabled);
        done.performClick();
        waitFor("the camera to finish", () -> mCameraDone && activity.isFinishing());
    }

    @Test
    public void startScanningFromTheAlbumCapturesAPageIntoIt() throws Exception {
        // Set before the main activity is built so the tutorial counts as already shown.
        Library.getDefaultUserPrefs().put("TutorialShown", true);
        final BaseMainActivity main = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        // Controller 0 on the stack is the album home, which shows the Start scanning label while
        // the album is empty.
        final AlbumHomeController home = main.getControllerStack().getController(0);
        waitFor("the empty album", () -> findText(home.getView(), "Start scanning") != null);
        findText(home.getView(), "Start scanning").performClick();
        // the first time, the camera tips come first, and the camera opens when they close
        waitFor("the camera tips", () -> main.getSupportFragmentManager().findFragmentByTag("CAMERA_BLOCKER_TIPS") != null);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CAMERA_BLOCKER_TIPS")).dismiss();
        // Robolectric records the started activity instead of launching it, so the intent is taken
        // from the shadow and built by hand below.
        waitFor("the camera to be asked for", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraXActivity.class.getName(), camera.getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Built from the very intent the album sent, so the album file in its extra is the one the
        // album chose.
        final CameraXActivity activity = Robolectric.buildActivity(CameraXActivity.class, camera).setup().get();

        // Done is enabled once the shot is saved in the album, which then shows the page's photos
        startPreview(activity).performClick();
        finishWithDone(activity);
        // Two photos, one for each of the two rectangles in the page written in setUp.
        waitFor("the album to show the photos", () -> home.getAlbum() != null && home.getAlbum().getQuads().size() == 2);
    }

    @Test
    public void importOfTwoJpegsEndsWithTheirPhotosInTheAlbum() throws Exception {
        // first holds one photo rectangle and second holds two, so the album should end with 1 + 2
        // = 3 photos.
        File first = AppScreens.writePage(mFolder.newFile("first.jpg"), new Rect(200, 150, 1000, 750));
        File second = AppScreens.writePage(mFolder.newFile("second.jpg"), new Rect(80, 100, 520, 520), new Rect(640, 300, 1120, 820));
        final CameraXActivity activity = startCamera(true);

        View importButton = findText(activity.getWindow().getDecorView(), "Import");
        assertNotNull(importButton);
        importButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The picker is started for a result; the shadow keeps its intent so the test can answer
        // it.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());

        // Both files go into one ClipData, the shape a multi-select picker returns; Uri.fromFile
        // gives file URIs for the temporary files.
        ClipData clip = ClipData.newRawUri("photos", Uri.fromFile(first));
        clip.addItem(new ClipData.Item(Uri.fromFile(second)));
        Intent result = new Intent();
        result.setClipData(clip);
        // Delivers RESULT_OK with the clip to the activity, as if both files had been picked.
        shadow.receiveResult(picker, Activity.RESULT_OK, result);

        // several files are fixed and processed at once, then the camera finishes by itself
        waitFor("the import to finish", () -> mCameraDone && activity.isFinishing());
        assertEquals(3, countPhotos(mAlbumDir));
    }

    @Test
    public void aShotTakenWhileTheLastIsWrittenIsKept() throws Exception {
        final CameraXActivity activity = startCamera(true);
        View shutter = startPreview(activity);
        final int before = shots();
        // the first shot's write is held (at its log line) until the second tap
        CountDownLatch writing = new CountDownLatch(1), tapped = new CountDownLatch(1);
        // The original log stream is kept so the finally block can restore it for later tests.
        PrintStream log = ShadowLog.stream;
        // The replacement stream discards output; the first println containing "new capture"
        // counts down writing and then blocks the logging thread until tapped is released or 10
        // seconds pass.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("new capture") && writing.getCount() > 0) {
                    writing.countDown();
                    try {
                        tapped.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) { }
                }
            }
        };
        try {
            shutter.performClick();
            // Waits until the first shot's writer is parked in println, so the second tap lands
            // while that write is held.
            waitFor("the first write", () -> writing.getCount() == 0);
            shutter.performClick();
        } finally {
            // Released in finally so the held writer goes on even when the second tap throws.
            tapped.countDown();
            ShadowLog.stream = log;
        }
        // Both shots must be kept: ShotsCount has to rise by exactly two over the value read
        // before the taps.
        AppScreens.waitFor("the second shot", () -> shots() == before + 2);
        finishWithDone(activity);
    }

    @Test
    public void aShotAnsweredAfterCloseIsDropped() throws Exception {
        final CameraXActivity activity = startCamera(true);
        View shutter = startPreview(activity);
        final int before = shots();
        shutter.performClick();
        // Tapping the first DrawableViewAction in the window closes the screen while the shot is
        // still waiting for the camera.
        AppScreens.find(activity.getWindow().getDecorView(), view -> view instanceof DrawableView.DrawableViewAction).performClick();
        assertTrue(activity.isFinishing());
        // the camera answers the shot after the screen closed, and the answer is dropped
        waitFor("the camera's answer", () -> AppScreens.logged("TakePictureManagerImpl", "No new request"));
        // Gives any late save time to run before checking that the counter did not move.
        AppScreens.idle(500);
        assertEquals(before, shots());
    }

    @Test
    public void aNewIndicatorStateOutlastsTheOldAnimation() {
        CaptureIndicatorDrawable indicator = new CaptureIndicatorDrawable();
        // a picture is saved and the next shot asked for while its ring still closes
        indicator.setIndicatorState(CaptureIndicatorDrawable.State.Finishing, true);
        // Processing is set while the Finishing animation still runs; after 1000 of idling, the
        // later state must be the one kept.
        indicator.setIndicatorState(CaptureIndicatorDrawable.State.Processing, true);
        AppScreens.idle(1000);
        assertEquals(CaptureIndicatorDrawable.State.Processing, indicator.getIndicatorState());
    }

    @Test
    public void deniedPermissionShowsItsMemo() throws Exception {
        final CameraXActivity activity = startCamera(false);
        // Calls the permission callback directly with a denial of CAMERA, as the system would
        // after the request.
        activity.onRequestPermissionsResult(1662, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // Runs the work posted to the main looper so the memo is in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup preview = activity.findViewById(R.id.preview_container);
        boolean memoShown = false;
        // The memo may sit at any index in the container, so every child is checked.
        for (int i = 0; i < preview.getChildCount(); i++) {
            memoShown |= preview.getChildAt(i) instanceof NataliTaliMemo;
        }
        assertTrue(memoShown);
        // Child 0, the preview, must be hidden once the permission is denied.
        assertEquals(View.GONE, preview.getChildAt(0).getVisibility());
        // The shutter must be disabled, since there is no camera to take a shot with.
        assertTrue(!activity.findViewById(R.id.shutter).isEnabled());
    }
}
