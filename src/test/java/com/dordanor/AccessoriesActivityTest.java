/*
 * Drives the accessories feature end to end with Robolectric against a stub backend that serves
 * files from a temp folder. Each test writes accessories.json and PNG images under static/, opens
 * the screen through the side menu, and checks the cards, the image cache, the once-a-day refresh
 * and the error page. setUp clears the saved fetch time and switches the default locale to Hebrew;
 * tearDown stops the server and restores US English, so no test leaks its state into the next. The
 * helpers turn a file name into its served URL, start the activity from the intent the menu fires,
 * and read a card or its text by view id.
 */
package com.dordanor;

import static com.dordanor.AppScreens.idle;
import static com.dordanor.AppScreens.openSideMenu;
import static com.dordanor.AppScreens.startOnAlbum;
import static com.dordanor.AppScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Content.Library;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.base.R;
import com.dordanor.stubs.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The recommended accessories: the side menu fetches the list from the server (at most once a
 * day) and opens the screen, which shows a card per item in the user's language or English, with
 * the server's images, and opens an item's link; an empty or bad list shows the error page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccessoriesActivityTest {

    /**
     * Root folder of the stub backend; files written under its static folder are what the server
     * hands out.
     */
    private File mDir;
    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        // Without a saved fetch time, the first menu tap fetches the list instead of reusing an
        // earlier test's copy.
        Library.getDefaultUserPrefs().remove(AccessoriesActivity.KEY_ACCESSORIES_LAST_UPDATE);
        mDir = Files.createTempDirectory("backend").toFile();
        new File(mDir, "static").mkdirs();
        mServer = AppScreens.startBackend(mDir);
        // a Hebrew-speaking user
        Locale.setDefault(new Locale("iw"));
        // The localizer is re-initialised after the locale change so its strings follow the new
        // default.
        StringsLocalizer.Init(Application.get());
    }

    @After
    public void tearDown() {
        AppScreens.stopBackend(mServer);
        // Restores English and reloads the localizer so later tests do not run in Hebrew.
        Locale.setDefault(Locale.US);
        StringsLocalizer.Init(Application.get());
    }

    /**
     * Overwrites the served file, so a test can change the list between two openings of the
     * screen.
     */
    private void serve(String name, String text) throws Exception {
        Files.write(new File(mDir, "static/" + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a solid-colour 40x16 PNG; the colours only keep the served images apart.
     */
    private void serveImage(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(mDir, "static/" + name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Appends static/ straight onto the property's value, so the property must end with a slash.
     */
    private String url(String name) {
        return System.getProperty("dordanor.server.url") + "static/" + name;
    }

    /** The side menu's entry: the list is fetched, then the screen is started. */
    private static ActivityController<AccessoriesActivity> openFromMenu(BaseMainActivity main) throws Exception {
        // The started intent is kept in a one-element array because the lambda can only write to
        // an effectively final variable.
        openSideMenu(main).findInnerViewWithTag("ACCESSORIES").performClick();
        Intent[] started = new Intent[1];
        waitFor("the screen", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        // setup takes the activity through create, start and resume with the menu's own intent, so
        // the screen sees the extras the menu gave it.
        ActivityController<AccessoriesActivity> screen = Robolectric.buildActivity(AccessoriesActivity.class, started[0]).setup();
        idle(500);
        return screen;
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so callers
     * pass only positions that are on screen.
     */
    private static View card(AccessoriesActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.accessories_list_rv);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void menuFetchesTheListAndTheScreenShowsIt() throws Exception {
        serveImage("stand.png", Color.RED);
        serveImage("stand2.png", Color.GREEN);
        serveImage("light.png", Color.BLUE);
        serve("accessories.json", "{\"Items\":["
                + "{\"AccessoryId\":\"stand\",\"Title\":{\"en\":\"Phone stand\",\"he\":\"מעמד לטלפון\"},"
                + "\"Subtitle\":{\"en\":\"Holds the phone\",\"he\":\"מחזיק את הטלפון\"},\"AffiliateUrl\":\"https://shop.example/stand\","
                + "\"ImagesUrl\":[\"" + url("stand.png") + "\",\"" + url("stand2.png") + "\"]},"
                + "{\"AccessoryId\":\"light\",\"Title\":{\"en\":\"Light panel\",\"he\":\"פנל תאורה\"},"
                + "\"Subtitle\":{\"en\":\"Even light\"},\"AffiliateUrl\":\"https://shop.example/light\","
                + "\"ImagesUrl\":[\"" + url("light.png") + "\"]}]}");

        AccessoriesActivity screen = openFromMenu(startOnAlbum(null)).get();

        // the last item first; Hebrew where both texts have it, else English
        View light = card(screen, 1);
        // Positions 1 and 2 hold the two items, in reverse of their order in the served list.
        View stand = card(screen, 2);
        assertEquals("Light panel", text(light, R.id.accessory_item_head_label));
        assertEquals("Even light", text(light, R.id.accessory_item_desc_label));
        assertEquals("מעמד לטלפון", text(stand, R.id.accessory_item_head_label));
        assertEquals("מחזיק את הטלפון", text(stand, R.id.accessory_item_desc_label));

        // each card's first image, from the server; the other images are kept in the cache
        File stand2 = new File(screen.getExternalCacheDir(), "accessories/stand2.png");
        // The second image of the stand item must show up in the external cache, even though no
        // card displays it.
        waitFor("the images", () -> ((ImageView) card(screen, 1).findViewById(R.id.accessory_item_iv)).getDrawable() != null
                && ((ImageView) card(screen, 2).findViewById(R.id.accessory_item_iv)).getDrawable() != null && stand2.exists());

        // Tapping a card opens its AffiliateUrl as an ACTION_VIEW intent.
        card(screen, 2).performClick();
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://shop.example/stand", link.getDataString());
    }

    @Test
    public void listIsFetchedOnceADayAndAnEmptyOneShowsTheErrorPage() throws Exception {
        serve("accessories.json", "{\"Items\":[{\"AccessoryId\":\"a\",\"Title\":{\"en\":\"A\"},\"Subtitle\":{\"en\":\"B\"},"
                + "\"AffiliateUrl\":\"https://shop.example/a\",\"ImagesUrl\":[\"" + url("a.png") + "\"]}]}");
        BaseMainActivity main = startOnAlbum(null);
        // The first opening fetches the list and stores the fetch time.
        assertEquals("A", text(card(openFromMenu(main).get(), 1), R.id.accessory_item_head_label));

        // the server's list is empty now, but the copy is less than a day old
        serve("accessories.json", "{\"Items\":[]}");
        // Still A although the server's list is now empty, because the stored copy is less than a
        // day old.
        assertEquals("A", text(card(openFromMenu(main).get(), 1), R.id.accessory_item_head_label));

        // a day later
        Library.getDefaultUserPrefs().put(AccessoriesActivity.KEY_ACCESSORIES_LAST_UPDATE, System.currentTimeMillis() - Utils.DAY - 1);
        AccessoriesActivity screen = openFromMenu(main).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.accessories_error_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.accessories_list_rv).getVisibility());
    }

    /**
     * Each bad list ends on the error page, whether it lacks an English fallback, lacks a link,
     * has the wrong top key or is not JSON.
     */
    @Test
    public void badListsShowTheErrorPage() throws Exception {
        BaseMainActivity main = startOnAlbum(null);
        String[] bad = {
                // no English to fall back on
                "{\"Items\":[{\"AccessoryId\":\"a\",\"Title\":{\"fr\":\"A\"},\"Subtitle\":{\"fr\":\"B\"},\"AffiliateUrl\":\"u\",\"ImagesUrl\":[\"i\"]}]}",
                // no link
                "{\"Items\":[{\"AccessoryId\":\"a\",\"Title\":{\"en\":\"A\"},\"Subtitle\":{\"en\":\"B\"},\"ImagesUrl\":[\"i\"]}]}",
                "{\"Accessories\":[]}",
                "<html>Not found</html>" };
        for (String list : bad) {
            serve("accessories.json", list);
            // Clearing the fetch time makes every pass fetch the newly served list instead of the
            // previous one.
            Library.getDefaultUserPrefs().remove(AccessoriesActivity.KEY_ACCESSORIES_LAST_UPDATE);
            AccessoriesActivity screen = openFromMenu(main).get();
            // The list itself is the assertion message, so a failure names the case that broke.
            assertEquals(list, View.VISIBLE, screen.findViewById(R.id.accessories_error_layout).getVisibility());
            assertEquals("Oops!", ((TextView) screen.findViewById(R.id.accessories_error_title)).getText().toString());
        }
    }

    @Test
    public void scrolledCardsShowOnlyTheirOwnImagesAndLeavingEndsTheScreensWork() throws Exception {
        // twelve items; only those shown mid-list have their image cached, the server has none
        File cache = new File(Application.get().getExternalCacheDir(), "accessories");
        cache.mkdirs();
        StringBuilder items = new StringBuilder();
        // Only items 5 to 8 have an image, and it exists only in the local cache: it is written to
        // static and then moved out, so the server answers none of the image URLs.
        for (int i = 0; i < 12; i++) {
            items.append(i == 0 ? "" : ",").append("{\"AccessoryId\":\"" + i + "\",\"Title\":{\"en\":\"T\"},\"Subtitle\":{\"en\":\"S\"},"
                    + "\"AffiliateUrl\":\"https://shop.example/\",\"ImagesUrl\":[\"" + url(i + ".png") + "\"]}");
            if (i >= 5 && i <= 8) {
                serveImage(i + ".png", Color.RED);
                Files.move(new File(mDir, "static/" + i + ".png").toPath(), new File(cache, i + ".png").toPath());
            }
        }
        serve("accessories.json", "{\"Items\":[" + items + "]}");
        ActivityController<AccessoriesActivity> controller = openFromMenu(startOnAlbum(null));
        AccessoriesActivity screen = controller.get();

        // a fast scroll to the end rebinds the mid-list cards before their images are decoded
        RecyclerView list = screen.findViewById(R.id.accessories_list_rv);
        // Scrolls far past the end, so the cards that showed the mid-list items are rebound to the
        // last items.
        list.scrollBy(0, 100000);
        // Real time passes so background decoding can finish before the main looper is idled.
        Thread.sleep(500);
        idle(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            // No card at the end of the list may show an image decoded for a mid-list item it
            // showed earlier.
            assertNull(((ImageView) list.getChildAt(i).findViewById(R.id.accessory_item_iv)).getDrawable());
        }

        // leaving the screen: its crossfade loop is no longer queued (a posted runnable is message 0), its pool ends
        controller.pause().stop().destroy();
        assertFalse(screen.mHandler.hasMessages(0));
        // awaitTermination returns true only once the executor has been shut down and its tasks
        // have finished, here within 5 seconds; the private field is read through reflection.
        assertTrue(ReflectionHelpers.<ExecutorService>getField(screen, "mExecutorService").awaitTermination(5, TimeUnit.SECONDS));
    }
}
