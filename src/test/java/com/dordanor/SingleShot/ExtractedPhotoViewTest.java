/*
 * Drives the photo viewer under Robolectric: before each test a fresh album is made from one
 * synthetic 1200×900 page shot holding three drawn photos, and the main activity is started on the
 * album home. Each test opens a photo from the grid, performs one edit or menu action, and checks
 * the result in the quads file beside the shot, in the pixels of the extracted JPEGs and in the
 * viewer's own fields. frame and waitFor step the main looper and draw the top controller's view
 * on every poll, so view-driven work moves on while a test waits. idle(view) is the settled state
 * that edits are checked in, and leaveTheViewer pops any viewer still open so its loader stops
 * before the next test.
 */
package com.dordanor.SingleShot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSDictionary;
import com.dordanor.Album.AlbumHomeController;
import com.dordanor.AppScreens;
import com.dordanor.BaseMainActivity;
import com.dordanor.Controller;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.base.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The photo viewer, opened by a tap in the album grid of a made album page (three photos: grey,
 * brown with a yellow mark in its top-left corner, green): its edits (rotate, flip, crop, filter),
 * details, delete, colorize and the Live Portrait purchase check, checked on the shot's quads file
 * and the extracted photos' pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExtractedPhotoViewTest {

    // photo 1 of the page: brown with a yellow mark in its top-left corner
    private static final int BROWN = Color.rgb(90, 50, 40);
    /**
     * Red 230 and green 200 pass markCorner's test of red above 180 and green above 150, which
     * BROWN fails, so inside the brown photo only the mark is found.
     */
    private static final int MARK = Color.rgb(230, 200, 40);

    private BaseMainActivity mActivity;
    private AlbumHomeController mHome;
    /**
     * The page JPEG written in setUp; the post-processing failure test overwrites it so that it
     * can no longer be decoded.
     */
    private File mShot;
    /**
     * Read back by onDisk to see what an edit actually saved, rather than what the viewer holds in
     * memory.
     */
    private File mQuadsFile;

    /**
     * Steps 20 ms of simulated main-looper time, then draws the top view into a throwaway bitmap
     * so that any work the views do while drawing runs too; the width check skips views not yet
     * laid out, since createBitmap rejects a zero size.
     */
    private void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View top = mActivity.getControllerStack().getTopController().getView();
        if (top != null && top.getWidth() > 0)
            top.draw(new Canvas(Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Each poll first runs frame, so the condition is always checked after a looper step and a
        // draw.
        AppScreens.waitFor(what, 0, 600, () -> {
            frame();
            return condition.call();
        });
    }

    @Before
    public void startOnAlbum() throws Exception {
        // Albums left by an earlier test are removed, so the grid and the quad counts below hold
        // only this page.
        AppScreens.deleteAlbums();
        File albumDir = Library.getDefault().newAlbumFile();
        // The page: light background, a grey photo at 80–420 by 100–500, a brown one at 500–1120
        // by 120–480 whose yellow 100×100 mark sits 30 px in from its top-left corner, and a green
        // one at 300–900 by 580–860.
        Bitmap page = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.rgb(238, 234, 226));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(70, 70, 70));
        canvas.drawRect(80, 100, 420, 500, paint);
        paint.setColor(BROWN);
        canvas.drawRect(500, 120, 1120, 480, paint);
        paint.setColor(MARK);
        canvas.drawRect(530, 150, 630, 250, paint);
        paint.setColor(Color.rgb(30, 70, 40));
        canvas.drawRect(300, 580, 900, 860, paint);
        mShot = Library.newPhotoFile(albumDir);
        try (FileOutputStream out = new FileOutputStream(mShot)) {
            // JPEG is lossy, which is why colour checks below use thresholds rather than exact
            // values.
            page.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The quads file's name is the shot's with ".jpg" swapped for QUADS_SUFFIX.
        mQuadsFile = new File(mShot.getPath().replace(".jpg", AnnotatedQuad.QUADS_SUFFIX));
        // Marked as shown so that start-up goes past the first-run tutorial to the album home.
        Library.getDefaultUserPrefs().put("TutorialShown", true);
        mActivity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        mHome = mActivity.getControllerStack().getController(0);
        // Photo detection on the shot runs after start-up, so the wait holds until the directory
        // no longer needs fixing, the home's album lists one quad per drawn photo (three), and
        // nothing sits above the home.
        waitFor("the album", () -> !Album.parseDirectory(albumDir).getNeedsFixing() && mHome.getAlbum() != null
                && mHome.getAlbum().getQuads().size() == 3 && mActivity.getControllerStack().getTopController() == mHome);
    }

    /**
     * Leaves an open viewer as Back does, so that its loader thread ends: left open, it goes on
     * posting to this test's window, whose layouts then run in the next test's start-up, before
     * its application exists, and move the viewer's tooltip there.
     */
    @After
    public void leaveTheViewer() throws Exception {
        if (mActivity.getControllerStack().getTopController() instanceof ExtractedPhotoController) {
            mActivity.getControllerStack().pop();
            // Popping starts a transition, so the test waits for the home to be on top again
            // before ending.
            waitFor("the album", () -> mActivity.getControllerStack().getTopController() == mHome);
        }
    }

    /**
     * Only children with click listeners count as photo cells, so other children of the grid are
     * skipped; the index follows the order of the laid-out children.
     */
    private List<View> gridCells() {
        RecyclerView grid = find(mHome.getView(), RecyclerView.class, null);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).hasOnClickListeners())
                cells.add(grid.getChildAt(i));
        return cells;
    }

    /** Taps the photo in the grid and waits for the viewer to show it in full. */
    private ExtractedPhotoView openPhoto(int index) throws Exception {
        gridCells().get(index).performClick();
        // The click pushes the viewer controller; frame lets that happen before its view is read.
        frame();
        final ExtractedPhotoView view = (ExtractedPhotoView) mActivity.getControllerStack().getTopController().getView();
        waitFor("the photo", () -> idle(view));
        return view;
    }

    private static boolean idle(ExtractedPhotoView view) {
        // Settled means the full-resolution bitmap is loaded and is the one shown, no animation
        // end time is pending, the view is not busy and no post-processing timer is queued; checks
        // made in any other state could read files still being rewritten.
        return view.mFullResPhoto != null && view.mPhoto == view.mFullResPhoto && view.mAnimEndTime == 0 && !view.mBusy
                && view.mPostProcessingTimer == null;
    }

    private static <T> T find(View root, Class<T> type, String text) {
        // A non-null text needs a TextView type, since every match is cast to TextView to compare
        // its text.
        return type.cast(AppScreens.find(root, view -> type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))));
    }

    private AnnotatedQuad onDisk(int innerIndex) {
        List<AnnotatedQuad> quads = new ArrayList<>();
        // Fails the test if the file cannot be parsed; the list position is then taken as the
        // photo's inner index.
        assertTrue(AnnotatedQuad.quadsFromFile(mQuadsFile, quads, null));
        return quads.get(innerIndex);
    }

    /** Where the yellow mark is in the extracted photo: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left. */
    private static int markCorner(String extracted) {
        Bitmap photo = BitmapFactory.decodeFile(extracted);
        int w = photo.getWidth();
        int h = photo.getHeight();
        // Sample points at 10% and 90% along each axis, in clockwise order from top-left; in a
        // photo extracted at page scale, 620×360, the top-left point is (62, 36), inside the
        // mark's 30–130 by 30–130.
        int[][] at = {{w / 10, h / 10}, {w * 9 / 10, h / 10}, {w * 9 / 10, h * 9 / 10}, {w / 10, h * 9 / 10}};
        int found = -1;
        for (int c = 0; c < 4; c++) {
            int p = photo.getPixel(at[c][0], at[c][1]);
            if (Color.red(p) > 180 && Color.green(p) > 150) {
                // A second matching corner fails here, so a photo with the colour spread across it
                // cannot pass as having one marked corner.
                assertEquals(-1, found);
                found = c;
            }
        }
        // Stays -1 when no corner shows the mark, as after the crop that cuts it off.
        return found;
    }

    private void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private View menuItem(String tag) {
        // Used after the fifth toolbar button has opened the viewer's menu; the first
        // NataliTaliMemo on the top view holds the items, found by tag.
        return find(mActivity.getControllerStack().getTopController().getView(), NataliTaliMemo.class, null).findInnerViewWithTag(tag);
    }

    @Test
    public void rotateTurnsTheQuadAndTheExtractedPhoto() throws Exception {
        ExtractedPhotoView view = openPhoto(1);
        AnnotatedQuad before = view.mAllPhotos.get(1);
        Bitmap old = BitmapFactory.decodeFile(before.getExtractedFile());
        assertEquals(0, markCorner(before.getExtractedFile()));

        // The first toolbar button rotates.
        view.mToolbar.getChildAt(0).performClick();
        waitFor("the rotated photo", () -> idle(view));

        AnnotatedQuad after = onDisk(before.getInnerPhotoIndex());
        // The turn is kept as a rotation of 90 while the corners stay where they were, as the next
        // two checks show.
        assertEquals(90, after.getIntRotation());
        assertEquals(before.x1, after.x1);
        assertEquals(before.y3, after.y3);
        Bitmap turned = BitmapFactory.decodeFile(after.getExtractedFile());
        // A quarter turn swaps width and height of the extracted file.
        assertEquals(old.getWidth(), turned.getHeight());
        assertEquals(old.getHeight(), turned.getWidth());
        // turned a quarter to the left, as the viewer turns it on screen
        assertEquals(3, markCorner(after.getExtractedFile()));
        assertEquals(turned.getWidth(), view.mPhoto.getWidth());

        // the Back button shows its icon, and takes the user back to the album, whose cell shows the photo turned
        ImageButton back = find(view, ImageButton.class, null);
        // 255 is full opacity.
        assertEquals(255, back.getImageAlpha());
        back.performClick();
        waitFor("the turned photo in the album", () -> {
            ImageView cell = find(gridCells().get(1), ImageView.class, null);
            Bitmap shown = cell.getDrawable() == null ? null : ((BitmapDrawable) cell.getDrawable()).getBitmap();
            // The brown photo is wider than tall, so a cell bitmap taller than wide shows the turn
            // reached the album.
            return mActivity.getControllerStack().getTopController() == mHome && shown != null && shown.getHeight() > shown.getWidth();
        });
    }

    @Test
    public void flipMirrorsThePhotoAsShownAlsoWhenTurned() throws Exception {
        ExtractedPhotoView view = openPhoto(1);
        int inner = view.mAllPhotos.get(1).getInnerPhotoIndex();
        AnnotatedQuad before = onDisk(inner);

        view.onFlip();
        waitFor("the flipped photo", () -> idle(view));
        AnnotatedQuad flipped = onDisk(inner);
        // A flip swaps the corners left for right, 1 with 2 and 4 with 3, so the new corner 1 is
        // the old corner 2.
        assertEquals(before.x2, flipped.x1);
        assertEquals(before.y4, flipped.y3);
        // The mark moves from top-left (0) to top-right (1).
        assertEquals(1, markCorner(flipped.getExtractedFile()));

        view.onRotate();
        waitFor("the turned photo", () -> idle(view));
        // A quarter turn to the left brings top-right back to top-left.
        assertEquals(0, markCorner(onDisk(inner).getExtractedFile()));
        // turned, a flip still mirrors left and right of the photo as it shows
        view.onFlip();
        waitFor("the flipped photo", () -> idle(view));
        // The second flip keeps the rotation at 90 and only mirrors the turned photo, moving the
        // mark from top-left to top-right again.
        assertEquals(90, onDisk(inner).getIntRotation());
        assertEquals(1, markCorner(onDisk(inner).getExtractedFile()));
    }

    @Test
    public void cropMovesTheCornersAndCutsTheNewPhoto() throws Exception {
        ExtractedPhotoView view = openPhoto(1);
        AnnotatedQuad before = view.mAllPhotos.get(1);
        // The second toolbar button opens the crop view.
        view.mToolbar.getChildAt(1).performClick();
        ScannedPhotoView crop = view.mScannedPhotoView;
        waitFor("the crop view", () -> crop.getParent() != null && crop.getWidth() > 0);
        frame();

        // the left corners are dragged 150 shot pixels to the right, past the yellow mark
        Field rectField = ScannedPhotoView.class.getDeclaredField("mShotRect");
        Field scaleField = ScannedPhotoView.class.getDeclaredField("mShotScale");
        rectField.setAccessible(true);
        scaleField.setAccessible(true);
        RectF rect = (RectF) rectField.get(crop);
        float scale = scaleField.getFloat(crop);
        // Corners 1 and 4, the left pair.
        int[][] corners = {{before.x1, before.y1}, {before.x4, before.y4}};
        for (int[] c : corners) {
            float x = rect.left + c[0] * scale;
            float y = rect.top + c[1] * scale;
            long t = SystemClock.uptimeMillis();
            crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // A drag of 150 shot pixels becomes 150 times scale view pixels, at the same height.
            crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 150 * scale, y, 0));
            crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 150 * scale, y, 0));
        }
        find(crop, Button.class, "Done").performClick();
        waitFor("the cropped photo", () -> idle(view) && crop.getParent() == null);

        AnnotatedQuad after = onDisk(before.getInnerPhotoIndex());
        // The brown left edge goes from 500 to 650, past the mark's right edge at 630; the
        // tolerance of 2 allows for rounding through the scale.
        assertEquals(before.x1 + 150, after.x1, 2);
        assertEquals(before.x4 + 150, after.x4, 2);
        assertEquals(before.x2, after.x2);
        // The viewer's list entry points at the new extracted file.
        assertEquals(after.getExtractedFile(), view.mAllPhotos.get(1).getExtractedFile());
        // With the left 150 pixels cut away, no corner of the new photo holds the mark.
        assertEquals(-1, markCorner(after.getExtractedFile()));
        // the photo's old files go with the old corners once post-processing is done
        waitFor("the old files to go", () -> idle(view) && !new File(before.getExtractedFile()).exists()
                && !new File(before.getExtractedThumbFile()).exists());
    }

    @Test
    public void filterChangesTheExtractedPhoto() throws Exception {
        ExtractedPhotoView view = openPhoto(1);
        AnnotatedQuad quad = view.mAllPhotos.get(1);
        int centreBefore = BitmapFactory.decodeFile(quad.getExtractedFile()).getPixel(400, 250);
        // The fourth toolbar button opens the filters panel.
        view.mToolbar.getChildAt(3).performClick();
        waitFor("the filters", () -> view.mFiltersPanel != null && !view.mBusy);
        // "Auto", one of the filters an account without a subscription may use
        ViewGroup row = (ViewGroup) view.mFiltersPanel.getChildAt(0);
        row.getChildAt(1).performClick();
        // The filter replaces the viewer's list entry with a new quad object, which is how the
        // wait tells it has been applied.
        waitFor("the filtered photo", () -> idle(view) && view.mAllPhotos.get(1) != quad);

        assertNotNull(onDisk(quad.getInnerPhotoIndex()).getColorAdjuster());
        int centreAfter = BitmapFactory.decodeFile(quad.getExtractedFile()).getPixel(400, 250);
        // The chosen filter raises the red of the sampled pixel by more than 5.
        assertTrue(Color.red(centreAfter) > Color.red(centreBefore) + 5);
        // The viewer shows the same pixels as the file now on disk.
        assertEquals(centreAfter, view.mPhoto.getPixel(400, 250));
    }

    private View openDetails(ExtractedPhotoView view) {
        // The fifth button opens the menu; frame after each click lets the menu and then the
        // dialog come up.
        view.mToolbar.getChildAt(4).performClick();
        frame();
        menuItem("DETAILS").performClick();
        frame();
        return ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("DETAILS")).getView();
    }

    private static String title(NSDictionary metadata) {
        // Null when the metadata holds no title.
        return metadata.containsKey(MetadataUtils.KEY_TITLE) ? metadata.get(MetadataUtils.KEY_TITLE).toJavaObject().toString() : null;
    }

    private static String field(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsTypedInAreSavedAndShownAgain() throws Exception {
        ExtractedPhotoView view = openPhoto(2);
        View form = openDetails(view);
        type(form, R.id.details_title, "Grandma's garden");
        type(form, R.id.details_day, "14");
        type(form, R.id.details_month, "7");
        type(form, R.id.details_year, "1968");
        type(form, R.id.details_place, "Haifa");
        type(form, R.id.details_people, "Ruth, Moshe");
        form.findViewById(R.id.details_done).performClick();
        int inner = view.mAllPhotos.get(2).getInnerPhotoIndex();
        // Saving happens after Done, so the test waits until the photo's metadata is no longer
        // empty.
        waitFor("the saved details", () -> onDisk(inner).getMetadata().count() > 0);
        assertEquals("Grandma's garden", title(onDisk(inner).getMetadata()));

        mActivity.onBackPressed();
        waitFor("the album", () -> mActivity.getControllerStack().getTopController() == mHome);
        // Opened again, the form is filled from what was saved, not from the earlier form.
        form = openDetails(openPhoto(2));
        assertEquals("Grandma's garden", field(form, R.id.details_title));
        assertEquals("14", field(form, R.id.details_day));
        assertEquals("7", field(form, R.id.details_month));
        assertEquals("1968", field(form, R.id.details_year));
        assertEquals("Haifa", field(form, R.id.details_place));
        assertEquals("Ruth, Moshe", field(form, R.id.details_people));
    }

    @Test
    public void detailsOfSeveralPhotosGoIntoEachOne() throws Exception {
        // A long press starts the selection with the first photo and the tap adds the third; the
        // second stays out.
        gridCells().get(0).performLongClick();
        frame();
        gridCells().get(2).performClick();
        frame();
        View edit = find(mHome.getView(), TextView.class, "Edit");
        // Climbs from the "Edit" label to the nearest ancestor with a click listener, which is the
        // view to click.
        while (!edit.hasOnClickListeners())
            edit = (View) edit.getParent();
        edit.performClick();
        frame();
        View form = ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("DETAILS")).getView();
        type(form, R.id.details_title, "Summer camp");
        type(form, R.id.details_year, "1975");
        form.findViewById(R.id.details_done).performClick();
        List<AnnotatedQuad> photos = mHome.getAlbum().getQuads();
        waitFor("the saved details", () -> onDisk(photos.get(0).getInnerPhotoIndex()).getMetadata().count() > 0);

        for (int i = 0; i < 3; i++) {
            NSDictionary metadata = onDisk(photos.get(i).getInnerPhotoIndex()).getMetadata();
            // The unselected photo keeps no title, and its year reads as 0.
            assertEquals(i == 1 ? null : "Summer camp", title(metadata));
            assertEquals(i == 1 ? 0 : 1975, MetadataUtils.getInt(metadata, MetadataUtils.KEY_YEAR));
        }
    }

    @Test
    public void viewOriginalScanShowsTheShotAndBackReturnsToThePhoto() throws Exception {
        ExtractedPhotoView view = openPhoto(1);
        Controller viewer = mActivity.getControllerStack().getTopController();
        view.mToolbar.getChildAt(4).performClick();
        frame();
        menuItem("VIEW_ORIGINAL").performClick();
        frame();
        View shown = mActivity.getControllerStack().getTopController().getView();
        assertTrue(shown.isShown());
        Bitmap shot = ((BitmapDrawable) ((ImageView) shown).getDrawable()).getBitmap();
        // 4 × height equal to 3 × width means a 4:3 bitmap, the shape of the 1200×900 page.
        assertEquals(4 * shot.getHeight(), 3 * shot.getWidth());
        // the brown photo of the page, at its place in the shot
        int pixel = shot.getPixel(shot.getWidth() * 800 / 1200, shot.getHeight() * 400 / 900);
        // On the shot the sample is page point (800, 400), inside the brown rectangle; a summed
        // red and green difference under 20 allows for JPEG and rescaling.
        assertTrue(Math.abs(Color.red(pixel) - Color.red(BROWN)) + Math.abs(Color.green(pixel) - Color.green(BROWN)) < 20);

        mActivity.onBackPressed();
        // Back leaves the shot and returns to the same viewer controller, which must settle again.
        waitFor("the photo", () -> mActivity.getControllerStack().getTopController() == viewer && idle(view));
    }

    @Test
    public void deleteFromTheMenuRemovesThePhotoFromTheAlbum() throws Exception {
        ExtractedPhotoView view = openPhoto(0);
        AnnotatedQuad deleted = view.mAllPhotos.get(0);
        view.mToolbar.getChildAt(4).performClick();
        frame();
        menuItem("DELETE_PHOTO").performClick();
        frame();
        DialogFragment confirm = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("DIALOG");
        find(confirm.getView(), NataliTaliMemo.class, null).findInnerViewWithTag("OK").performClick();
        // After the delete the viewer shows a remaining photo, with two left in its list.
        waitFor("the next photo", () -> idle(view) && view.mAllPhotos.size() == 2);

        assertFalse(new File(deleted.getExtractedFile()).exists());
        List<AnnotatedQuad> left = new ArrayList<>();
        AnnotatedQuad.quadsFromFile(mQuadsFile, left, null);
        assertEquals(2, left.size());
        mActivity.onBackPressed();
        waitFor("the album", () -> mActivity.getControllerStack().getTopController() == mHome);
        // The album grid, the quads file and a fresh parse of the directory all agree on two
        // photos.
        assertEquals(2, gridCells().size());
        assertEquals(2, Album.parseDirectory(mShot.getParentFile()).getQuads().size());
    }

    @Test
    public void colorizeAddsAColouredCopyOfAGreyPhoto() throws Exception {
        ExtractedPhotoView view = openPhoto(0);
        // The colorize button only becomes visible after a wait, so the test waits for it before
        // clicking.
        View colorize = view.findViewById(android.R.id.edit);
        waitFor("the colorize button", () -> colorize.getVisibility() == View.VISIBLE);
        colorize.performClick();
        // The coloured copy is added right after the grey original, at index 1, and the viewer
        // moves to it, so the list grows from three to four.
        waitFor("the coloured copy", () -> view.mAllPhotos.size() == 4 && view.getPhotoIndex() == 1 && idle(view));

        Bitmap coloured = BitmapFactory.decodeFile(view.mAllPhotos.get(1).getExtractedFile());
        int p = coloured.getPixel(coloured.getWidth() / 2, coloured.getHeight() / 2);
        // Grey has equal red and blue; a gap over 10 shows colour was added.
        assertTrue(Math.abs(Color.red(p) - Color.blue(p)) > 10);
        assertEquals(4, Album.parseDirectory(mShot.getParentFile()).getQuads().size());
    }

    @Test
    public void failedPostProcessingPutsThePhotoBackAndFreesTheViewer() throws Exception {
        ExtractedPhotoView view = openPhoto(1);
        int inner = view.mAllPhotos.get(1).getInnerPhotoIndex();
        view.mToolbar.getChildAt(0).performClick();
        // The rotation is saved at once and post-processing is queued after it, so the test stops
        // while that timer is still pending.
        waitFor("the rotated photo", () -> !view.mBusy && view.mPostProcessingTimer != null);
        assertEquals(90, onDisk(inner).getIntRotation());
        // the shot can no longer be read when the post-processing runs
        Files.write(mShot.toPath(), new byte[]{1, 2, 3});
        waitFor("the error", () -> view.mPostProcessingTimer == null && !view.mBusy);
        frame();
        // On failure the saved rotation goes back to 0 and an alert is shown.
        assertEquals(0, onDisk(inner).getIntRotation());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(view.onBack());
    }

    @Test
    public void livePortraitWaitsForAPurchaseOnceTheFreeTryIsUsed() throws Exception {
        // Logged before opening, this event is what the test relies on for the free try to count
        // as used.
        EventLogger.logEvent("DID_ANIMATION_DOWNLOADED");
        ExtractedPhotoView view = openPhoto(1);
        view.findViewById(android.R.id.button3).performClick();
        frame();
        view.findViewById(R.id.btn_live_portrait).performClick();
        frame();
        DialogFragment effect = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("SPECIAL_EFFECT");
        find(effect.getView(), NataliTaliMemo.class, null).findInnerViewWithTag("OK").performClick();
        frame();

        // The purchase dialog comes up, and no other activity is started.
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag("VIDEO_EFFECT_PURCHASE"));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }
}
