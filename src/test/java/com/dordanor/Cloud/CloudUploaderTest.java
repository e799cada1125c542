/*
 * Runs the app's cloud jobs under Robolectric against BackendServer, which serves from a fresh
 * temporary directory mDir and keeps its state in state.json there. Before the class a free
 * loopback port is picked and the server and storage URLs are set as system properties, so the
 * uploader reads them when it is made. Each test writes its JSON files into mDir, starts the
 * server on that port and then watches the app's screens, prefs and files. knownUser seeds
 * state.json and the cloud prefs with a mail user so backups run, and tests read the server's side
 * back through state() or the stored files under mDir/storage.
 */
package com.dordanor.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.AppScreens;
import com.dordanor.Application;
import com.dordanor.Album.MiniAppAlbumController;
import com.dordanor.BaseMainActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Views.TopCardView;
import com.dordanor.stubs.backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The cloud jobs from the app's start, with the app pointed at the backend stand-in: the anonymous
 * account, the backup of scanned photos and their download back, the server's top cards and
 * notifications on the album, remote values, coupons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CloudUploaderTest {
    /**
     * Port chosen once for the class; every server started here binds it, so the URLs set before
     * the class stay valid across server restarts.
     */
    private static int sPort;

    /**
     * Server data directory, new for each test: state.json, the files written by write, static
     * files and the storage tree.
     */
    private File mDir;
    /**
     * Null until startServer runs; tearDown stops it only when one was started.
     */
    private BackendServer mServer;

    @BeforeClass
    public static void pointTheAppAtTheStandIn() throws Exception {
        // set before the app starts: the uploader's storage client reads it when it is made
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            sPort = socket.getLocalPort();
        }
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + sPort;
        // The server URL ends with a slash and the storage URL does not; the top card's icon URL
        // below is built by appending a path straight onto the server URL.
        System.setProperty("dordanor.server.url", url + "/");
        System.setProperty("dordanor.storage.url", url);
    }

    @AfterClass
    public static void clearSettings() {
        System.clearProperty("dordanor.server.url");
        System.clearProperty("dordanor.storage.url");
    }

    @Before
    public void setUp() throws Exception {
        mDir = Files.createTempDirectory("backend").toFile();
        // Albums from earlier tests are removed so photo counts start from the album each test
        // makes.
        AppScreens.deleteAlbums();
        // The cloud prefs are cleared so no token or user carries over between tests, and flush
        // saves the clearing before the app reads them.
        UserPrefs cloud = Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE);
        cloud.clear();
        cloud.flush();
        Library.getDefaultUserPrefs().put("TutorialShown", true);
    }

    @After
    public void tearDown() {
        // Cleared here as well, so a test that fails before clearing the delay does not slow the
        // tests after it.
        System.clearProperty("dordanor.storage.delay.ms");
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void createsAnAnonymousAccountAndAWrongCouponIsRefused() throws Exception {
        startServer();
        // The uploader makes the account by itself once the server is up; a token in the prefs
        // shows that it did.
        waitFor("an account", () -> token() != null);
        String userId = Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getString("UserId", null);
        // The user id saved on the device must be a key in the server's Users.
        assertTrue(state().getJSONObject("Users").has(userId));

        Exception[] refusal = new Exception[1];
        // redeemCoupon is called off the test thread, and any exception it throws is handed back
        // through the one-slot array.
        Thread redeem = new Thread(() -> {
            try {
                CloudUploader.getInstance().redeemCoupon("WRONG1");
            } catch (Exception exc) {
                refusal[0] = exc;
            }
        });
        redeem.start();
        // Waits at most 20 s; if the thread has not thrown by then, refusal[0] stays null and the
        // instanceof check fails.
        redeem.join(20000);
        assertTrue(refusal[0] instanceof Grease.GreaseException);
        assertEquals("The code WRONG1 is not a valid coupon", refusal[0].getMessage());
        assertFalse(CloudUploader.isUpgraded());
    }

    @Test
    public void scannedPhotosAreBackedUpAndDownloadedBack() throws Exception {
        String userId = knownUser();
        // Slows the storage so the Syncing label stays up long enough to be seen.
        System.setProperty("dordanor.storage.delay.ms", "1500");
        File albumDir = Library.getDefault().newAlbumFile();
        // Writes a page into the album whose scan gives the three photos awaited below.
        AppScreens.makePage(albumDir);

        // scanned while the server can't be reached
        BaseMainActivity activity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        MiniAppAlbumController home = activity.getControllerStack().getController(0);
        waitFor("three photos", () -> home.getAlbum() != null && home.getAlbum().getQuads().size() == 3
            && !home.getAlbum().getNeedsFixing());
        List<AnnotatedQuad> quads = home.getAlbum().getQuads();
        // Where the server keeps this user's copy of the album: storage, then the bucket, the user
        // id and the album's name under mDir.
        File stored = new File(mDir, "storage/com.dordanor.usercontent/" + userId + "/" + albumDir.getName());

        // back online, on a slow network: the toolbar shows the backup going on, then the logo again
        startServer();
        View root = activity.getWindow().getDecorView();
        waitFor("the backup shown going on", () -> findText(root, "Syncing... (") != null);
        waitFor("the photos stored", () -> allStored(stored, quads) && findText(root, "Syncing") == null);
        // The delay is cleared only after the backup has finished, so the downloads below are not
        // slowed.
        System.clearProperty("dordanor.storage.delay.ms");

        // a photo deleted on the device is downloaded back when asked for
        File photo = new File(quads.get(0).getExtractedFile());
        // The bytes are kept to check that the download brings back the same content.
        byte[] bytes = Files.readAllBytes(photo.toPath());
        assertTrue(photo.delete());
        boolean[] result = new boolean[1];
        // downloadFileSync runs on its own thread and hands its boolean result back through the
        // array; the test polls until that thread ends.
        Thread download = new Thread(() -> result[0] = CloudUploader.getInstance().downloadFileSync(photo.getPath(), null, false));
        download.start();
        waitFor("the download", () -> !download.isAlive());
        assertTrue(result[0]);
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(photo.toPath())));

        // One full photo and one thumbnail are deleted, so both kinds of file are fetched again.
        List<String> missing = Arrays.asList(quads.get(1).getExtractedFile(), quads.get(2).getExtractedThumbFile());
        for (String path : missing) {
            assertTrue(new File(path).delete());
        }
        List<List<String>> downloaded = new ArrayList<>();
        // downloadAllFiles answers through the callback; the first list it passes must name
        // exactly the two deleted paths, in any order.
        CloudUploader.getInstance().downloadAllFiles(missing, downloaded::add);
        waitFor("the downloads", () -> !downloaded.isEmpty());
        assertEquals(new HashSet<>(missing), new HashSet<>(downloaded.get(0)));
        for (String path : missing) {
            assertTrue(new File(path).exists());
        }
    }

    @Test
    public void theServersTopCardNotificationsAndValuesShowInTheApp() throws Exception {
        String userId = knownUser();
        // The card's Icon URL is the server URL plus static/card.png, which is where this
        // directory and file are written.
        new File(mDir, "static").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(mDir, "static/card.png"))) {
            // A blank 48x48 PNG is enough for the card's icon.
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        write("topcards.json", "[{\"Identifier\": \"card1\", \"Icon\": \"" + System.getProperty("dordanor.server.url")
            + "static/card.png\", \"Text\": \"Print your photos\"}]");
        // The notification is addressed to the known user's id.
        write("notifs.json", "[{\"id\": \"n1\", \"Text\": \"Your photos are safe\", \"UserId\": \"" + userId + "\"}]");
        // SHOTS_COUNT_BLOCKER has a single value, while BENEFITS_CTA lists two, of which the app
        // keeps one.
        write("remotevars.json", "{\"Values\": {\"SHOTS_COUNT_BLOCKER\": 30, \"BENEFITS_CTA\": [\"Start\", \"Go\"]}}");
        startServer();
        AppScreens.makePage(Library.getDefault().newAlbumFile());

        BaseMainActivity activity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        MiniAppAlbumController home = activity.getControllerStack().getController(0);
        View root = activity.getWindow().getDecorView();
        // (the bell shows once the album has photos)
        waitFor("the photos", () -> home.getAlbum() != null && home.getAlbum().getQuads().size() == 3);

        // the card shows above the grid
        waitFor("the top card", () -> findText(root, "Print your photos") != null);
        View card = findText(root, "Print your photos");
        // Climbs from the label through its parents to the TopCardView holding it, whose key must
        // be the card's Identifier.
        while (!(card instanceof TopCardView)) {
            card = (View) card.getParent();
        }
        assertEquals("card1", ((TopCardView) card).getKey());

        // the notification is listed in the center that the bell opens, and read there
        Drawable.ConstantState news = activity.getDrawable(com.dordanor.base.R.drawable.notification_dot).getConstantState();
        waitFor("the bell showing news", () -> findBell(root, news) != null);
        findBell(root, news).performClick();
        waitFor("the notification center", () -> activity.getSupportFragmentManager().findFragmentByTag("NotificationCenter") != null
            && findText(root(activity), "Your photos are safe") != null);
        View dialogRoot = root(activity);
        ListView list = (ListView) AppScreens.find(dialogRoot, view -> view instanceof ListView);
        View row = findText(dialogRoot, "Your photos are safe");
        // Clicking row 0 reads the notification; afterwards the server no longer lists n1 when
        // PullNotifs is asked with this token.
        list.performItemClick(row, 0, 0);
        waitFor("the notification read on the server", () -> Grease.executeCommandWithToken("api/topcard",
            new JSONObject().put("Command", "PullNotifs"), token()).getJSONArray("Notifs").toString().indexOf("n1") < 0);
        assertTrue(CloudUploader.getInstance().isNotificationRead(new JSONObject().put("NotifType", "Push").put("id", "n1")));

        // the remote values are kept, an A/B test with one of its variants
        waitFor("the remote values", () -> Library.getABTestsPrefs().getInt("SHOTS_COUNT_BLOCKER", 0) == 30);
        assertTrue(Arrays.asList("Start", "Go").contains(Library.getABTestsPrefs().getString("BENEFITS_CTA", null)));
    }

    @Test
    public void theBackupGoesOnAfterTheStorageCredentialsExpire() throws Exception {
        // knownUser also seeds the server and the prefs; its id is part of the path the photos are
        // stored under.
        File stored = new File(mDir, "storage/com.dordanor.usercontent/" + knownUser());
        File albumDir = Library.getDefault().newAlbumFile();
        // A one-byte file is enough; once it is stored, a copy appears under .uploaded next to it.
        Files.write(new File(albumDir, "one.jpg").toPath(), new byte[] {1});
        startServer();
        waitFor("the first file stored", () -> new File(albumDir, ".uploaded/one.jpg").isFile());

        // the storage credentials end before the app expects them to
        mServer.stop();
        JSONObject state = state();
        JSONObject keys = state.getJSONObject("Keys");
        for (Iterator<String> ids = keys.keys(); ids.hasNext(); ) {
            keys.getJSONObject(ids.next()).put("Expires", System.currentTimeMillis() - 1000);
        }
        write("state.json", state.toString());
        startServer();

        // The second file must still reach storage although the keys the app holds have expired.
        Files.write(new File(albumDir, "two.jpg").toPath(), new byte[] {2});
        waitFor("the second file stored", () -> new File(stored, albumDir.getName() + "/two.jpg").isFile());
    }

    @Test
    public void aPhotoAskedForTwiceAtOnceAnswersBoth() throws Exception {
        File stored = new File(mDir, "storage/com.dordanor.usercontent/" + knownUser());
        File photo = new File(Library.getDefault().newAlbumFile(), "photo.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        startServer();
        waitFor("the photo stored", () -> new File(stored, photo.getParentFile().getName() + "/photo.jpg").isFile());
        assertTrue(photo.delete());

        // the second ask comes while the first download is under way (on a slow network)
        System.setProperty("dordanor.storage.delay.ms", "1500");
        List<List<String>> answers = new ArrayList<>();
        CloudUploader.getInstance().downloadAllFiles(Collections.singletonList(photo.getPath()), answers::add);
        long end = System.currentTimeMillis() + 20000;
        // Polls every 5 ms for up to 20 s until the first download is under way, so that the
        // second ask overlaps it.
        while (!CloudUploader.getInstance().isDownloading()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        CloudUploader.getInstance().downloadAllFiles(Collections.singletonList(photo.getPath()), answers::add);
        // Both callbacks must be called, one for each ask.
        waitFor("both answers", () -> answers.size() == 2);
        assertTrue(photo.isFile());
    }

    @Test
    public void aSyncOfPhotosUpToDateLeavesNoTemporaryFiles() throws Exception {
        // the folder the app's temporary files go to, and those an earlier run left there
        File probe = File.createTempFile("probe", ".tmp");
        probe.delete();
        // Counts files in that directory whose names start with kept.jpg_ before the sync, so
        // files already there from earlier runs do not fail the test.
        FilenameFilter ours = (dir, name) -> name.startsWith("kept.jpg_");
        int left = probe.getParentFile().list(ours).length;
        knownUser();
        File photo = new File(Library.getDefault().newAlbumFile(), "kept.jpg");
        Files.write(photo.toPath(), new byte[] {1});
        startServer();
        // Waits for the .uploaded copy to have content, showing the photo is stored before the
        // sync is asked for.
        waitFor("the photo stored", () -> new File(photo.getParentFile(), ".uploaded/kept.jpg").length() > 0);

        int[] syncs = new int[1];
        // Counts the broadcasts that mark the end of a global sync; requestSync below must cause
        // at least one.
        LocalBroadcastManager.getInstance(Application.get()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncs[0]++;
            }
        }, new IntentFilter(CloudUploader.BROADCAST_INTENT_GLOBAL_SYNC_END));
        CloudUploader.getInstance().requestSync();
        waitFor("a sync", () -> syncs[0] > 0);
        // A sync of the already stored photo must leave the count of kept.jpg_ files as it was
        // before.
        assertEquals(left, probe.getParentFile().list(ours).length);
    }

    // ------------------------------------------------------------------ helpers

    private void startServer() throws Exception {
        // Binds the class's port with mDir as the data directory; calling it again after a stop
        // reuses the same port and directory.
        mServer = BackendServer.start(sPort, mDir);
    }

    /** A user the server knows from an earlier start, whose backup hasn't expired (set by the test). */
    private String knownUser() throws Exception {
        String userId = "u1234", token = "t1234";
        // a user who logged in by mail: only such a user's albums are backed up
        JSONObject user = new JSONObject().put("UserId", userId).put("Mail", "known@example.com").put("BackupExpired", 0).put("FirstLaunchDate", 600000000);
        // The token maps to the user, so calls made with that token act as this user.
        write("state.json", new JSONObject()
            .put("Users", new JSONObject().put(userId, user))
            .put("Tokens", new JSONObject().put(token, new JSONObject().put("UserId", userId).put("Family", false))).toString());
        // The same token, user, mail and first launch date go into the cloud prefs, and flush
        // saves them.
        UserPrefs cloud = Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE);
        cloud.put("Token", token);
        cloud.put("UserId", userId);
        cloud.put("UserMail", "known@example.com");
        cloud.put("FirstLaunchDate", 600000000L);
        cloud.flush();
        // (an attempt of the uploader to make a new account, having read no token before this, fails first)
        Thread.sleep(1500);
        return userId;
    }

    private static String token() {
        return Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getString("Token", null);
    }

    /**
     * Reads the server's current state.json back as JSON.
     */
    private JSONObject state() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(mDir, "state.json").toPath()), StandardCharsets.UTF_8));
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(mDir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks by file name only: each photo's extracted file must exist in the stored album folder;
     * an empty list passes.
     */
    private static boolean allStored(File stored, List<AnnotatedQuad> quads) {
        for (AnnotatedQuad quad : quads) {
            if (!new File(stored, new File(quad.getExtractedFile()).getName()).isFile()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Polling helper for this class, passing 0 and 1500 to AppScreens.waitFor.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        AppScreens.waitFor(what, 0, 1500, condition);
    }

    private static View root(BaseMainActivity activity) {
        // The notification center's views sit in its dialog's own window, so lookups from the
        // activity's decor view cannot reach them.
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
            activity.getSupportFragmentManager().findFragmentByTag("NotificationCenter");
        return dialog.getView();
    }

    private static View findText(View root, String text) {
        return AppScreens.find(root, TextView.class, text);
    }

    /** The album toolbar's bell, showing that there is news. */
    private static View findBell(View root, Drawable.ConstantState news) {
        // Compares ConstantState by reference, so only an ImageView drawing the notification dot
        // matches, and it must also be shown and clickable.
        return AppScreens.find(root, view -> view instanceof ImageView && view.isShown() && view.hasOnClickListeners()
            && ((ImageView) view).getDrawable() != null && ((ImageView) view).getDrawable().getConstantState() == news);
    }
}
