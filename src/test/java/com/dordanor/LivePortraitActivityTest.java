/*
 * Checks LivePortraitActivity against a backend server and an animation server, each running on a
 * free loopback port and storing its work in a temporary directory. Helpers draw photos with face
 * ovals, copy them into the backend's storage for the app's user, work out where the activity
 * caches a face's video, and read the counter and time that enforce the 12-hour limit. setUp
 * starts ML Kit and the servers and points the app at them through system properties; tearDown
 * stops the servers and clears those properties. The tests assert through the video view's path,
 * the files each server made, the popups found by tag, the latest AlertDialog, the content
 * resolver and the started intents.
 */
package com.dordanor;

import static com.dordanor.AppScreens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Album.AlbumHomeController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.base.R;
import com.dordanor.stubs.animation.AnimationServer;
import com.dordanor.stubs.backend.BackendServer;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Live Portrait from the photo viewer's effects button, against the backend and animation
 * stand-ins: the face choice, the animation made, polled for, downloaded and looped, the cached
 * video, Save and Share, the poll's timeout and errors, and the 12-hour limit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LivePortraitActivityTest {
    /**
     * A face oval of 300 by 380 pixels. In an 800 by 1000 photo the activity animates it straight
     * away, while a 150 by 190 oval in the same photo size goes to the face grid instead.
     */
    private static final int[] BIG_FACE = {250, 250, 300, 380};

    private BackendServer mBackend;
    private File mBackendDir;
    private AnimationServer mAnimations;
    private File mAnimationsDir;

    @Before
    public void setUp() throws Exception {
        // ML Kit must be started before any face detection, whether by the activity or by
        // cachedVideo.
        AppScreens.startMlKit();
        // the preferences outlive a test in this process: the app makes its user anew
        Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).clear();

        // The loopback host, to which each server's port is appended.
        String host = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":";
        mBackendDir = Files.createTempDirectory("backend").toFile();
        // Port 0 lets the system pick a free port, which getPort then reports.
        mBackend = BackendServer.start(0, mBackendDir);
        mAnimationsDir = Files.createTempDirectory("animations").toFile();
        mAnimations = AnimationServer.start(0, mAnimationsDir);
        // These properties send the app's backend and animation requests to the two servers;
        // tearDown clears them, along with the seconds property some tests set.
        System.setProperty("dordanor.server.url", host + mBackend.getPort() + "/");
        System.setProperty("dordanor.animation.url", host + mAnimations.getPort() + "/");
    }

    @After
    public void tearDown() {
        mBackend.stop();
        mAnimations.stop();
        System.clearProperty("dordanor.server.url");
        System.clearProperty("dordanor.animation.url");
        System.clearProperty("dordanor.sharpy.seconds");
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        AppScreens.waitFor(what, 50, 4500, condition);
    }

    private static <T extends View> T find(View root, Class<T> type, String className) {
        // Matches shown views of the type. A non-null className must match the end of the class
        // name after a $, which means a nested class of that simple name; null accepts any class.
        return type.cast(AppScreens.find(root, view -> type.isInstance(view) && view.isShown()
                && (className == null || view.getClass().getName().endsWith("$" + className))));
    }

    private static View popupView(androidx.fragment.app.FragmentActivity activity, String tag) {
        DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Gives null when no fragment has that tag; otherwise the root view of the dialog's
        // window, for searching.
        return popup == null ? null : popup.getDialog().getWindow().getDecorView();
    }

    private static boolean shows(View root, String text) {
        // Matches any TextView whose text contains the given words, not only one whose whole text
        // equals them.
        return AppScreens.find(root, view -> view instanceof TextView && ((TextView) view).getText().toString().contains(text)) != null;
    }

    /** A photo of an album with skin-toned face ovals {left, top, width, height} on a grey-blue ground. */
    private static File makePhoto(int width, int height, int[]... faces) throws Exception {
        // The file is named like an inner photo of a new album, so the activity gets a photo path
        // shaped like an album photo.
        File photo = new File(Library.getDefault().newAlbumFile(), "Photo_20240101_120000_000_inner_0.jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(70, 90, 120));
        Paint paint = new Paint();
        // Skin-toned ovals on a plain ground give ML Kit faces to find; the ovals' sizes decide
        // what the face rules do.
        paint.setColor(Color.rgb(224, 172, 140));
        for (int[] face : faces) {
            canvas.drawOval(new RectF(face[0], face[1], face[0] + face[2], face[1] + face[3]), paint);
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
        }
        return photo;
    }

    /** Puts the photo in the cloud storage of the user the app made, as the backup would have. */
    private void putInCloud(File photo, byte[] content) throws Exception {
        UserPrefs cloud = Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE);
        // The user id shows up once the app has created its user, which decides the storage path.
        waitFor("the app's user", () -> cloud.getString("UserId", null) != null);
        // The path is the user-content folder, then the user id, then the album directory's name,
        // then the photo's name.
        File stored = new File(mBackendDir, "storage/com.dordanor.usercontent/" + cloud.getString("UserId", null) + "/"
                + photo.getParentFile().getName() + "/" + photo.getName());
        stored.getParentFile().mkdirs();
        // With null, the photo's own bytes are copied; other bytes, such as text that is not an
        // image, make the service fail.
        Files.write(stored.toPath(), content != null ? content : Files.readAllBytes(photo.toPath()));
    }

    private static LivePortraitActivity open(File photo) {
        Intent intent = new Intent().putExtra(LivePortraitActivity.INTENT_EXTRA, photo.getPath());
        return Robolectric.buildActivity(LivePortraitActivity.class, intent).setup().get();
    }

    /** Where the activity keeps the video of the photo's leftmost face: the name holds the face's right and top. */
    private static File cachedVideo(File photo) throws Exception {
        // A one-element array lets the success listener hand the result out of the lambda.
        @SuppressWarnings("unchecked") List<Face>[] faces = new List[1];
        // Detects faces in the decoded photo with a minimum face size of 0.1.
        FaceDetection.getClient(new FaceDetectorOptions.Builder().setMinFaceSize(0.1f).build())
                .process(InputImage.fromBitmap(BitmapFactory.decodeFile(photo.getPath()), 0))
                .addOnSuccessListener(found -> faces[0] = found);
        waitFor("the faces", () -> faces[0] != null);
        Rect box = faces[0].get(0).getBoundingBox();
        // For example, a face with right edge 550 and top 250 gives
        // Photo_20240101_120000_000_inner_0_550_250.mp4 under live-portrait and the album
        // directory's name, in the external cache.
        File video = new File(Application.get().getExternalCacheDir(), "live-portrait/" + photo.getParentFile().getName() + "/"
                + photo.getName().replace(".jpg", "_" + box.right + "_" + box.top + ".mp4"));
        // Creating the directory lets a test put a cached video there before the activity opens.
        video.getParentFile().mkdirs();
        return video;
    }

    private static SharedPreferences limits() {
        // The counter and the first animation's time are kept in the preferences named by the
        // app's unlocalized name.
        return Application.get().getSharedPreferences(Application.get().getUnLocalizedName(), 0);
    }

    private static String errorShown() throws Exception {
        // Waits for any AlertDialog and returns the message of the latest one.
        waitFor("the error message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** In the photo viewer: the effects button, Live Portrait in its speed dial, then "Try it out" if the popup asks. */
    private static void chooseLivePortrait(BaseMainActivity main) throws Exception {
        View effects = main.findViewById(android.R.id.button3);
        waitFor("the viewer's effects button", () -> effects.isShown());
        effects.performClick();
        idle(1000);
        main.findViewById(R.id.btn_live_portrait).performClick();
        idle(500);
        View popup = popupView(main, "SPECIAL_EFFECT");
        if (popup != null) {
            // The SPECIAL_EFFECT popup shows only sometimes; when it does, its OK view is pressed
            // to go on.
            find(popup, NataliTaliMemo.class, null).findInnerViewWithTag("OK").performClick();
            idle(500);
        }
    }

    @Test
    public void opensFromTheViewersEffectButtonBehindThePurchaseCheck() throws Exception {
        // Removing the albums first leaves exactly one photo for the wait below to count.
        AppScreens.deleteAlbums();
        File albumDir = Library.getDefault().newAlbumFile();
        // A 1600 by 1200 light page with a dark 800 by 1000 rectangle holding a face oval; the
        // album later holds one quad for it.
        Bitmap page = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.rgb(238, 234, 226));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(50, 60, 80));
        canvas.drawRect(300, 100, 1100, 1100, paint);
        paint.setColor(Color.rgb(224, 172, 140));
        canvas.drawOval(new RectF(550, 350, 850, 730), paint);
        try (FileOutputStream out = new FileOutputStream(Library.newPhotoFile(albumDir))) {
            page.compress(Bitmap.CompressFormat.JPEG, 92, out);
        }

        Library.getDefaultUserPrefs().put("TutorialShown", true);
        BaseMainActivity main = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        AlbumHomeController home = main.getControllerStack().getController(0);
        // Waits until the album has loaded with one quad, the home is on top and a cell is shown
        // to tap.
        waitFor("the album's photo", () -> home.getAlbum() != null && home.getAlbum().getQuads().size() == 1
                && main.getControllerStack().getTopController() == home && find(home.getView(), FrameLayout.class, "Cell") != null);
        // The extracted photo's path is what the activity must receive as its intent extra.
        String extracted = home.getAlbum().getQuads().get(0).getExtractedFile();
        find(home.getView(), FrameLayout.class, "Cell").performClick();

        // the first try is free: "Try it out" opens Live Portrait on the photo
        chooseLivePortrait(main);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LivePortraitActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(extracted, started.getStringExtra(LivePortraitActivity.INTENT_EXTRA));

        // after an animation was made, it asks for the purchase (unpaid here) and opens nothing
        EventLogger.logEvent("DID_ANIMATION_DOWNLOADED");
        chooseLivePortrait(main);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("VIDEO_EFFECT_PURCHASE"));

        // once bought, it opens at once
        main.getSupportFragmentManager().beginTransaction()
                .remove(main.getSupportFragmentManager().findFragmentByTag("VIDEO_EFFECT_PURCHASE")).commitNow();
        EventLogger.logEvent("PURCHASE_EFFECT_PURCHASE_OK");
        chooseLivePortrait(main);
        assertEquals(extracted, shadowOf(main).getNextStartedActivity().getStringExtra(LivePortraitActivity.INTENT_EXTRA));
    }

    @Test
    public void animatesOneBigFaceAtOnceAndLoopsTheVideo() throws Exception {
        // the prepared face shows up late, so the app polls for it; the last 12 hours' count has run out
        System.setProperty("dordanor.sharpy.seconds", "2");
        // The counter is at RANGE_OF_ABUSE, but the first animation was 13 hours ago, past the
        // 12-hour window, so a new animation is allowed and the count restarts.
        limits().edit().putInt(LivePortraitActivity.ANIMATION_COUNTER_KEY_PREFS, LivePortraitActivity.RANGE_OF_ABUSE)
                .putLong(LivePortraitActivity.FIRST_ANIMATION_CREATED_KEY_PREFS, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(13)).commit();
        File photo = makePhoto(800, 1000, BIG_FACE);
        putInCloud(photo, null);

        LivePortraitActivity activity = open(photo);
        VideoView video = activity.findViewById(R.id.live_portrait_vv);
        idle(100);
        // One big face shows the player layout directly, with no grid.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.live_portrait_layout).getVisibility());
        waitFor("the video", () -> shadowOf(video).getVideoPath() != null);

        // the service's video, downloaded into the cache, made from the face prepared by the backend
        File cached = new File(shadowOf(video).getVideoPath());
        assertEquals(cachedVideo(photo), cached);
        File[] made = mAnimationsDir.listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, made.length);
        // The cached video holds the same bytes as the single mp4 the animation server made.
        assertArrayEquals(Files.readAllBytes(made[0].toPath()), Files.readAllBytes(cached.toPath()));
        // One entry in the backend's vision directory means the face was prepared once.
        assertEquals(1, new File(mBackendDir, "vision").list().length);

        // it plays in a loop, then Save and Share come up
        MediaPlayer player = new MediaPlayer();
        // The shadow player needs media info for the path, here a 2000 ms clip, before prepare
        // succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        player.setDataSource(cached.getPath());
        player.prepare();
        // The VideoView's prepared listener is called by hand with this player; the app sets it
        // looping and starts it.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping() && player.isPlaying());
        // After 3000 ms, longer than the 2000 ms clip, the Save and Share buttons are visible.
        idle(3000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_btns).getVisibility());

        // counted in a new 12 hours
        assertEquals(1, limits().getInt(LivePortraitActivity.ANIMATION_COUNTER_KEY_PREFS, 0));
        // The time of the first animation is reset to within the last minute.
        assertTrue(limits().getLong(LivePortraitActivity.FIRST_ANIMATION_CREATED_KEY_PREFS, 0) > System.currentTimeMillis() - 60000);
    }

    @Test
    public void playsACachedVideoWithoutRequestThenSavesAndShares() throws Exception {
        File photo = makePhoto(800, 1000, BIG_FACE);
        File cached = cachedVideo(photo);
        byte[] content = "a cached animation".getBytes(StandardCharsets.UTF_8);
        // Any bytes at the cached path count as the video, so the activity plays them without any
        // request.
        Files.write(cached.toPath(), content);

        LivePortraitActivity activity = open(photo);
        VideoView video = activity.findViewById(R.id.live_portrait_vv);
        waitFor("the video", () -> shadowOf(video).getVideoPath() != null);
        assertEquals(cached.getPath(), shadowOf(video).getVideoPath());
        // Neither server was used: no vision directory and no file from the animation server.
        assertFalse(new File(mBackendDir, "vision").exists());
        assertEquals(0, mAnimationsDir.list().length);

        // Save: into the gallery (the resolver numbers its first row 1)
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ContentResolver resolver = Application.get().getContentResolver();
        // The first inserted row gets id 1, so registering a stream for that URI captures the
        // bytes the app writes.
        shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), saved);
        activity.findViewById(R.id.save_btn).findViewById(R.id.reg_btn).performClick();
        idle(100);
        // The first insert statement holds the row the app added, with its MIME type and display
        // name.
        ContentValues row = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("video/mp4", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(cached.getName(), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertArrayEquals(content, saved.toByteArray());
        assertTrue(shows(popupView(activity, "DIALOG"), "Saved"));

        // Share: the video through the FileProvider
        activity.findViewById(R.id.share_btn).findViewById(R.id.reg_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent carrying the video.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dordanor.base.provider", stream.getAuthority());
        // Reading the shared URI back through the app's provider gives the cached bytes.
        assertArrayEquals(content, activity.getContentResolver().openInputStream(stream).readAllBytes());
    }

    @Test
    public void choosesFacesByTheRules() throws Exception {
        // several faces: a grid to pick from; a small face can't be animated
        File photo = makePhoto(1000, 800, new int[] {100, 150, 300, 380}, new int[] {700, 300, 110, 140});
        File cached = cachedVideo(photo);
        // A one-byte cached video lets the big face play without any request once chosen.
        Files.write(cached.toPath(), new byte[] {1});
        LivePortraitActivity several = open(photo);
        RecyclerView grid = several.findViewById(R.id.faces_list_rv);
        waitFor("the faces grid", () -> grid.getChildCount() == 2);
        // While the grid shows, the player layout stays hidden.
        assertEquals(View.GONE, several.findViewById(R.id.live_portrait_layout).getVisibility());
        View big = grid.getChildAt(0);
        View small = grid.getChildAt(1);
        // The big face's no-access icon is hidden.
        assertEquals(View.GONE, big.findViewById(R.id.no_access_iv).getVisibility());
        small.findViewById(R.id.face_iv).performClick();
        idle(500);
        // Tapping the small face shows the DIALOG popup with "Try again".
        assertTrue(shows(popupView(several, "DIALOG"), "Try again"));
        big.findViewById(R.id.face_iv).performClick();
        idle(100);
        assertEquals(View.VISIBLE, several.findViewById(R.id.live_portrait_layout).getVisibility());
        assertEquals(cached.getPath(), shadowOf((VideoView) several.findViewById(R.id.live_portrait_vv)).getVideoPath());

        // one face, but small: still the grid, not straight on
        LivePortraitActivity oneSmall = open(makePhoto(800, 1000, new int[] {300, 300, 150, 190}));
        RecyclerView oneGrid = oneSmall.findViewById(R.id.faces_list_rv);
        waitFor("the one-face grid", () -> oneGrid.getChildCount() == 1);
        assertEquals(View.GONE, oneSmall.findViewById(R.id.live_portrait_layout).getVisibility());

        // no face: the popup, and closing it ends the screen
        LivePortraitActivity none = open(makePhoto(800, 1000));
        waitFor("the no-faces popup", () -> popupView(none, "NO_FACES") != null);
        assertTrue(shows(popupView(none, "NO_FACES"), "couldn't detect any faces"));
        ((DialogFragment) none.getSupportFragmentManager().findFragmentByTag("NO_FACES")).dismiss();
        idle(500);
        assertTrue(none.isFinishing());
        assertFalse(new File(mBackendDir, "vision").exists());
    }

    @Test
    public void pollsForThePreparedFaceUntilTimeoutThenSendsTheFaceItself() throws Exception {
        // the prepared face never shows up within the app's 30 s
        System.setProperty("dordanor.sharpy.seconds", "120");
        File photo = makePhoto(800, 1000, BIG_FACE);
        putInCloud(photo, null);
        LivePortraitActivity activity = open(photo);
        VideoView video = activity.findViewById(R.id.live_portrait_vv);
        waitFor("the video", () -> shadowOf(video).getVideoPath() != null);
        // CreateDid got the photo's key, so the backend cut the face once more
        assertEquals(2, new File(mBackendDir, "vision").list().length);
        assertTrue(new File(shadowOf(video).getVideoPath()).length() > 0);
    }

    @Test
    public void failedAnimationShowsTheErrorAndKeepsNothing() throws Exception {
        // the stored photo is no image: the service reports an error
        File photo = makePhoto(800, 1000, BIG_FACE);
        // Text stored as the photo makes the service report an error.
        putInCloud(photo, "not an image".getBytes(StandardCharsets.UTF_8));
        LivePortraitActivity activity = open(photo);
        // The error is the generic message, whatever the cause.
        assertEquals("Something went wrong, please try again later.", errorShown());
        assertNull(shadowOf((VideoView) activity.findViewById(R.id.live_portrait_vv)).getVideoPath());
        // After a failure no video is cached and the counter stays at 0.
        assertFalse(cachedVideo(photo).exists());
        assertEquals(0, limits().getInt(LivePortraitActivity.ANIMATION_COUNTER_KEY_PREFS, 0));
        // Pressing the dialog's positive button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesMoreThanTheLimitIn12Hours() throws Exception {
        // The counter is at RANGE_OF_ABUSE with the first animation one hour ago, inside the
        // 12-hour window.
        limits().edit().putInt(LivePortraitActivity.ANIMATION_COUNTER_KEY_PREFS, LivePortraitActivity.RANGE_OF_ABUSE)
                .putLong(LivePortraitActivity.FIRST_ANIMATION_CREATED_KEY_PREFS, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)).commit();
        File photo = makePhoto(800, 1000, BIG_FACE);
        open(photo);
        assertEquals("Something went wrong, please try again later.", errorShown());
        // The refusal comes before any request: there is no vision directory and the animation
        // server made no files.
        assertFalse(new File(mBackendDir, "vision").exists());
        assertEquals(0, mAnimationsDir.list().length);
    }
}
