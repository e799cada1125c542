/*
 * Checks the website theme picker opened from the side menu against a backend server run for each
 * test. pick opens the picker, taps a tile by adapter position, and then presses Done or Back in
 * the toolbar. The tests then read the chosen theme from the Cloud preferences and from the
 * backend's stored state. One test also checks that the picker does not come back after the
 * activity is recreated, and that a new picker still works.
 */
package com.dordanor.Family;

import static com.dordanor.AppScreens.backendState;
import static com.dordanor.AppScreens.fragment;
import static com.dordanor.AppScreens.idle;
import static com.dordanor.AppScreens.openSideMenu;
import static com.dordanor.AppScreens.startOnAlbum;
import static com.dordanor.AppScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.AppScreens;
import com.dordanor.BaseMainActivity;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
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

import java.io.File;
import java.nio.file.Files;

/**
 * The website theme from the side menu: the pattern tiles, Classic first; Done keeps the chosen
 * tile and the server receives it with the user's details; Back drops the choice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FamilyWebsiteThemeControllerTest {

    /**
     * The backend's data directory; backendState reads the server's stored state from here.
     */
    private File mDir;
    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new temporary directory, so the state of a user from one test does not
        // carry over to the next.
        mDir = Files.createTempDirectory("backend").toFile();
        mServer = AppScreens.startBackend(mDir);
    }

    @After
    public void tearDown() {
        AppScreens.stopBackend(mServer);
    }

    /** Opens the picker, taps the tile at position, then Done (or Back). */
    private static void pick(BaseMainActivity activity, int position, boolean done) {
        openSideMenu(activity).findInnerViewWithTag("THEME").performClick();
        idle(500);
        FamilyWebsiteThemeController picker = (FamilyWebsiteThemeController) fragment(activity, FamilyWebsiteThemeController.FAMILY_THEME_FRAGMENT_TAG);
        RecyclerView tiles = picker.getView().findViewById(R.id.recycler_view);
        // Whatever position is tapped, tile 0 must read Classic.
        assertEquals("Classic", ((TextView) tiles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString());
        // The view holder must already be laid out at that adapter position, or the lookup returns
        // null.
        tiles.findViewHolderForAdapterPosition(position).itemView.performClick();
        ViewGroup toolbar = picker.getView().findViewById(R.id.toolbar);
        // the bar's title, back, then done
        toolbar.getChildAt(done ? toolbar.getChildCount() - 1 : toolbar.getChildCount() - 2).performClick();
        idle(500);
        // Either button must close the picker.
        assertNull(fragment(activity, FamilyWebsiteThemeController.FAMILY_THEME_FRAGMENT_TAG));
    }

    @Test
    public void doneKeepsTheTileAndSendsItBackDropsIt() throws Exception {
        BaseMainActivity activity = startOnAlbum(null);
        UserPrefs cloud = Library.getDefaultUserPrefs("Cloud");
        // The user id is read first, to find this user's record in the backend state.
        String userId = cloud.getString("UserId");

        pick(activity, 1, true);
        String chosen = cloud.getString("FamilyShareTheme");
        // Tile 1 gives the theme file Diamonds.jpg.
        assertEquals("Diamonds.jpg", chosen);
        // waitFor checks the backend state until this user's record holds the same theme.
        waitFor("the server", () -> chosen.equals(backendState(mDir).getJSONObject("Users").getJSONObject(userId).optString("FamilyShareTheme")));

        pick(activity, 2, false);
        // Back after tapping tile 2 leaves the theme saved by Done unchanged.
        assertEquals("Diamonds.jpg", cloud.getString("FamilyShareTheme"));
    }

    @Test
    public void thePickerOpenWhenTheScreenTurnsClosesAndOpensAnew() throws Exception {
        Library.getDefaultUserPrefs().put("TutorialShown", true);
        ActivityController<BaseMainActivity> app = Robolectric.buildActivity(BaseMainActivity.class).setup();
        idle(500);
        openSideMenu(app.get()).findInnerViewWithTag("THEME").performClick();
        idle(500);
        // The activity is recreated while the picker is open, and the picker is not restored
        // afterwards.
        app.recreate();
        idle(500);
        assertNull(fragment(app.get(), FamilyWebsiteThemeController.FAMILY_THEME_FRAGMENT_TAG));
        // A picker opened afterwards still saves the chosen tile.
        pick(app.get(), 1, true);
        assertEquals("Diamonds.jpg", Library.getDefaultUserPrefs("Cloud").getString("FamilyShareTheme"));
    }
}
