/*
 * Tests that drive the started app under Robolectric, with the album home as the bottom controller
 * of the stack, against pages made on disk by AppScreens.makePage, each holding three photos. Each
 * test builds the files first, starts the activity, and then polls with waitFor until the home's
 * album in memory, the album parsed from its folder and the controller stack all agree. Reorder
 * and delete go through the real screens: the drag-and-drop controller the home pushes, and the
 * confirm dialog it shows. The last test checks that the home's toolbar ticks stop once the home
 * is replaced on the stack.
 */
package com.dordanor.Album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dordanor.AppScreens;
import com.dordanor.BaseMainActivity;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.MultiSelect.DragAndDropSelectionController;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.Toolbar;
import com.dordanor.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The album home screen on a made album page with three dark photos: the grid shows them, and
 * reorder and delete through the screen change the album on disk.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlbumHomeControllerTest {

    /**
     * With a step of 0 each try runs only what is already due on the main looper, without moving
     * its clock, and then sleeps 20 ms of real time. Up to 500 tries give background processing
     * about ten seconds to finish.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        AppScreens.waitFor(what, 0, 500, condition);
    }

    /**
     * Matches only text that equals the given string exactly, and does not require the view to be
     * shown; AppScreens.find with a text matches any text containing it. Returns null when nothing
     * matches.
     */
    private static View findText(View root, String text) {
        return AppScreens.find(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    /**
     * The first memo in depth-first order; when there is none, the cast of null returns null.
     */
    private static NataliTaliMemo findMemo(View root) {
        return (NataliTaliMemo) AppScreens.find(root, view -> view instanceof NataliTaliMemo);
    }

    /**
     * Compares album order by reorder ids rather than by quad objects, so lists built from the
     * screen and from the folder can be checked against each other.
     */
    private static List<String> reorderIds(List<AnnotatedQuad> quads) {
        List<String> ids = new ArrayList<>();
        for (AnnotatedQuad quad : quads) {
            ids.add(quad.getReorderId());
        }
        return ids;
    }

    @Test
    public void showsThePhotosAndReordersAndDeletesThemOnDisk() throws Exception {
        // Clears the library first, so the home opens on the album made next and its count of
        // three quads covers only that album's photos.
        AppScreens.deleteAlbums();
        // The shot is saved with no quads file yet, so the album needs fixing until the app
        // processes it.
        File albumDir = Library.getDefault().newAlbumFile();
        File shot = AppScreens.makePage(albumDir);

        // the tutorial was seen on an earlier start, so the app opens on the album
        Library.getDefaultUserPrefs().put("TutorialShown", true);
        // Unlike AppScreens.startOnAlbum, this does not idle afterwards; the waitFor below runs
        // the looper instead.
        BaseMainActivity activity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        final AlbumHomeController home = activity.getControllerStack().getController(0);

        // the new shot is detected and its photos extracted, then the grid shows them
        waitFor("the album to load and be fixed", () -> {
            Album album = Album.parseDirectory(albumDir);
            // Loading counts as done only when the folder no longer needs fixing, the home holds
            // all three quads, and any loading overlay is gone from the top of the stack.
            return !album.getNeedsFixing() && home.getAlbum() != null && home.getAlbum().getQuads().size() == 3
                    && activity.getControllerStack().getTopController() == home;
        });
        assertEquals(3, home.mAdapter.getCount());
        List<AnnotatedQuad> onDisk = new ArrayList<>();
        // The quads file sits beside the shot, with ".jpg" replaced: "p1.jpg" gives
        // "p1_quads.txt". quadsFromFile reports success and fills the list.
        assertTrue(AnnotatedQuad.quadsFromFile(new File(shot.getPath().replace(".jpg", "_quads.txt")), onDisk, null));
        assertEquals(3, onDisk.size());

        // reorder: the first photo is dragged behind the second, then Done
        List<String> before = reorderIds(home.getAlbum().getQuads());
        home.onPhotoReorder();
        // Runs the push of the drag-and-drop controller, so it is the top controller before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Controller top = activity.getControllerStack().getTopController();
        assertTrue(top instanceof DragAndDropSelectionController);
        // movePhoto is private, so it is called by reflection; moving index 0 to index 1 puts the
        // first photo behind the second.
        Method move = DragAndDropSelectionController.class.getDeclaredMethod("movePhoto", int.class, int.class);
        move.setAccessible(true);
        move.invoke(top, 0, 1);
        View done = findText(top.getView(), "Done");
        assertNotNull(done);
        done.performClick();

        // The expected order after the move is the old one with its first two swapped: [a, b, c]
        // becomes [b, a, c].
        List<String> expected = new ArrayList<>(before);
        Collections.swap(expected, 0, 1);
        // Waits for the order in memory first; the next line checks that the same order was
        // written to the folder.
        waitFor("the new order", () -> reorderIds(home.getAlbum().getQuads()).equals(expected));
        assertEquals(expected, reorderIds(Album.parseDirectory(albumDir).getQuads()));

        // delete the (new) first photo, confirming in the popup
        final AnnotatedQuad deleted = home.getAlbum().getQuads().get(0);
        home.onDelete(Collections.singletonList(deleted));
        // Runs the dialog's fragment transaction, so the fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DordanorDialogFragment confirm = (DordanorDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DELETE_CONFIRM");
        assertNotNull(confirm);
        findMemo(confirm.getView()).findInnerViewWithTag("OK").performClick();

        waitFor("the album without the deleted photo", () -> home.getAlbum().getQuads().size() == 2);
        assertFalse(new File(deleted.getExtractedFile()).exists());
        List<AnnotatedQuad> left = new ArrayList<>();
        AnnotatedQuad.quadsFromFile(new File(shot.getPath().replace(".jpg", "_quads.txt")), left, null);
        assertEquals(2, left.size());
        // The photos left keep their order: [b, a, c] without b gives [a, c], which is
        // expected.subList(1, 3).
        assertEquals(expected.subList(1, 3), reorderIds(Album.parseDirectory(albumDir).getQuads()));
    }

    @Test
    public void processesNewPagesAtStartUnderOneOverlayShowingProgress() throws Exception {
        File albumDir = Library.getDefault().newAlbumFile();
        for (int i = 0; i < 3; i++) {
            AppScreens.makePage(albumDir);
        }

        BaseMainActivity activity = AppScreens.startOnAlbum(null);
        final AlbumHomeController home = activity.getControllerStack().getController(0);

        // while the pages are processed: the overlays on the stack, and the texts the top one shows
        final int[] overlays = {0};
        // A one-element array, so the polling lambda can update the highest overlay count it has
        // seen.
        final Set<String> shown = new HashSet<>();
        // The default waitFor advances the looper clock by 50 ms on each of up to 300 tries, so
        // timed steps of the processing run too.
        AppScreens.waitFor("the pages to be processed", () -> {
            int count = 0;
            for (int i = 0; i < activity.getControllerStack().size(); i++) {
                if (activity.getControllerStack().getController(i) instanceof LoadingController) {
                    count++;
                }
            }
            overlays[0] = Math.max(overlays[0], count);
            Controller top = activity.getControllerStack().getTopController();
            if (top instanceof LoadingController) {
                shown.add(AppScreens.find(top.getView(), Label.class, null).getText().toString());
            }
            return top == home && !Album.parseDirectory(albumDir).getNeedsFixing()
                    && home.getAlbum() != null && home.getAlbum().getQuads().size() == 9;
        });

        // In every poll, at most one LoadingController was on the stack, so the three pages were
        // processed under a single overlay.
        assertEquals(1, overlays[0]);
        // At least one text shown by the overlay held a percent sign; on failure, the message
        // lists all the texts seen.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.contains("%")));
        Set<String> photos = new HashSet<>();
        for (AnnotatedQuad quad : home.getAlbum().getQuads()) {
            photos.add(quad.getExtractedFile());
        }
        // Nine distinct extracted files, so no two of the nine quads share a photo file.
        assertEquals(9, photos.size());
        assertEquals(9, Album.parseDirectory(albumDir).getQuads().size());
    }

    @Test
    public void aHomeTakenOffTheStackStopsItsSyncTicks() throws Exception {
        BaseMainActivity activity = AppScreens.startOnAlbum(null);
        AlbumHomeController home = activity.getControllerStack().getController(0);
        Toolbar toolbar = home.getView().findViewById(R.id.toolbar);
        // each tick puts the logo (or the sync state) back in the bar's centre
        toolbar.setCenterViews();
        // The child count right after the centre is reset; the first tick raises it.
        int bare = toolbar.getChildCount();
        waitFor("a tick", () -> toolbar.getChildCount() > bare);

        // Replacing the home with a plain viewless-logic controller takes the home off the stack;
        // the toolbar is still referenced from the home's view.
        activity.getControllerStack().replace(new Controller(activity) {
            @Override
            protected View createView() {
                return new View(getActivity());
            }
        }, null);
        toolbar.setCenterViews();
        // Two seconds of looper clock and about two seconds of real time, so ticks posted to the
        // looper or run from another thread would both have had a chance to show.
        for (int i = 0; i < 20; i++) {
            AppScreens.idle(100);
            Thread.sleep(100);
        }
        assertEquals(bare, toolbar.getChildCount());
    }
}
