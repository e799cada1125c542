/*
 * Tests of photo detection and extraction on JPEG pages that AppScreens.writePage draws into a
 * TemporaryFolder. Each page is a light background with dark rectangles, each one lighter than the
 * one drawn before. Most tests call AlbumProcessor.detectPhotos directly and compare each quad's
 * four corners with the drawn rectangle, allowing TOLERANCE pixels of error. The last two go
 * through Album.runDetectionForShots and Album.fixAlbum, then check the quads file, the extracted
 * photos and thumbnails, and what Album.parseDirectory reads back.
 */
package com.dordanor.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.dordanor.AppScreens;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.TurboJpeg;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Photo detection and extraction on made album pages: dark photos on a light page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumProcessorTest {

    /**
     * The size of the page writePage draws, used to place rectangles a few pixels from its right
     * and bottom edges.
     */
    private static final int PAGE_W = 1200;
    private static final int PAGE_H = 900;
    // corners may be off by the detection scale (1200 -> 400) and the JPEG's blur
    private static final int TOLERANCE = 8;

    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards, so albums never
     * carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Writes a light page with the given dark photos (left, top, right, bottom) as a shot.
     */
    static File makeShot(File albumDir, Rect... photos) throws Exception {
        // Makes the folder if it does not exist yet; Library.newPhotoFile then names a new shot
        // inside it.
        albumDir.mkdirs();
        return AppScreens.writePage(Library.newPhotoFile(albumDir), photos);
    }

    /**
     * Corners are expected clockwise from the top left: (x1,y1) top left, (x2,y2) top right,
     * (x3,y3) bottom right, (x4,y4) bottom left. For Rect(100, 150, 520, 750), (x2,y2) must lie
     * within 8 of (520, 150) on each axis.
     */
    private static void assertCorners(Rect expected, AnnotatedQuad quad) {
        int[][] corners = {
                {quad.x1, quad.y1, expected.left, expected.top},
                {quad.x2, quad.y2, expected.right, expected.top},
                {quad.x3, quad.y3, expected.right, expected.bottom},
                {quad.x4, quad.y4, expected.left, expected.bottom}};
        for (int[] c : corners) {
            assertTrue("corner (" + c[0] + "," + c[1] + ") should be near (" + c[2] + "," + c[3] + ")",
                    Math.abs(c[0] - c[2]) <= TOLERANCE && Math.abs(c[1] - c[3]) <= TOLERANCE);
        }
    }

    @Test
    public void twoDarkPhotosGiveTwoQuadsInReadingOrder() throws Exception {
        Rect left = new Rect(100, 150, 520, 750);
        Rect right = new Rect(660, 180, 1100, 600);
        // The right photo is drawn first, so quads.get(0) being the left one shows that detection
        // orders quads by their place on the page, not by the drawing order.
        File shot = makeShot(mFolder.newFolder("album_a"), right, left);

        List<AnnotatedQuad> quads = AlbumProcessor.detectPhotos(shot, false, false);

        assertEquals(2, quads.size());
        assertCorners(left, quads.get(0));
        assertCorners(right, quads.get(1));
    }

    @Test
    public void anEmptyPageGivesNone() throws Exception {
        // No rectangles, so the page is only its light background.
        File shot = makeShot(mFolder.newFolder("album_b"));
        assertEquals(0, AlbumProcessor.detectPhotos(shot, false, false).size());
    }

    @Test
    public void aPhotoTouchingTheEdgeIsStillFound() throws Exception {
        // Its left side lies on the page's left edge, at x = 0.
        Rect atEdge = new Rect(0, 200, 450, 700);
        Rect inside = new Rect(700, 250, 1000, 650);
        File shot = makeShot(mFolder.newFolder("album_c"), atEdge, inside);

        List<AnnotatedQuad> quads = AlbumProcessor.detectPhotos(shot, false, false);

        assertEquals(2, quads.size());
        assertCorners(atEdge, quads.get(0));
        assertCorners(inside, quads.get(1));
    }

    @Test
    public void aPhotoNearEachEdgeIsCroppedWithoutAStripOfPage() throws Exception {
        // Each rectangle comes 10 px from one edge in turn: left, top, right (x = 1190) and bottom
        // (y = 890). Each gets its own unnamed folder.
        int gap = 10;
        Rect[] nearEdges = {
                new Rect(gap, 200, 450, 650),
                new Rect(300, gap, 800, 400),
                new Rect(750, 300, PAGE_W - gap, 700),
                new Rect(350, 500, 850, PAGE_H - gap)};
        for (Rect photo : nearEdges) {
            File shot = makeShot(mFolder.newFolder(), photo);

            List<AnnotatedQuad> quads = AlbumProcessor.detectPhotos(shot, false, false);

            assertEquals(1, quads.size());
            assertCorners(photo, quads.get(0));
        }
    }

    @Test
    public void justOneKeepsTheLargestPhoto() throws Exception {
        Rect small = new Rect(100, 100, 300, 300);
        Rect large = new Rect(500, 150, 1100, 800);
        File shot = makeShot(mFolder.newFolder("album_d"), small, large);

        // With the last flag true, only the largest photo is returned: 600 × 650 here, against 200
        // × 200.
        List<AnnotatedQuad> quads = AlbumProcessor.detectPhotos(shot, false, true);

        assertEquals(1, quads.size());
        assertCorners(large, quads.get(0));
    }

    @Test
    public void detectionWritesTheQuadsFileAndTheExtractedPhotos() throws Exception {
        Rect left = new Rect(100, 150, 520, 750);
        Rect right = new Rect(660, 180, 1100, 600);
        File albumDir = mFolder.newFolder("album_e");
        File shot = makeShot(albumDir, left, right);

        // Runs detection for the one shot; this writes the quads file and the image files checked
        // below.
        Album.runDetectionForShots(RuntimeEnvironment.getApplication(), Collections.singletonList(shot.getAbsolutePath()), false, false, null);

        List<AnnotatedQuad> quads = new ArrayList<>();
        assertTrue(AnnotatedQuad.quadsFromFile(new File(shot.getPath().replace(".jpg", "_quads.txt")), quads, null));
        assertEquals(2, quads.size());
        assertTrue(new File(quads.get(0).getShotThumbFile()).exists());
        for (int i = 0; i < 2; i++) {
            AnnotatedQuad quad = quads.get(i);
            Rect expected = i == 0 ? left : right;
            Bitmap extracted = TurboJpeg.decodeFile(new File(quad.getExtractedFile()));
            // The crop may differ by up to 16 px on each side: the left photo, 420 px wide, passes
            // from 404 to 436.
            assertEquals(expected.width(), extracted.getWidth(), 2 * TOLERANCE);
            assertEquals(expected.height(), extracted.getHeight(), 2 * TOLERANCE);
            // the photo itself, not the page: dark all over
            int centre = extracted.getPixel(extracted.getWidth() / 2, extracted.getHeight() / 2);
            // The photos' red values are 40 and 70, and the page's is 240, so a crop that shows
            // page at its centre fails this check.
            assertTrue(Color.red(centre) < 120);
            assertTrue(new File(quad.getExtractedThumbFile()).exists());
            assertTrue(new File(quad.getExtractedThumb2File()).exists());
        }

        Album album = Album.parseDirectory(albumDir);
        assertEquals(2, album.getQuads().size());
        assertEquals(false, album.getNeedsFixing());
    }

    @Test
    public void anAlbumWithANewShotNeedsFixingUntilFixed() throws Exception {
        File albumDir = mFolder.newFolder("album_f");
        makeShot(albumDir, new Rect(100, 150, 520, 750));
        // A shot without a quads file makes the album need fixing.
        assertTrue(Album.parseDirectory(albumDir).getNeedsFixing());

        // Fixing runs detection on the new shot, after which the folder parses as fixed, with its
        // one photo.
        Album.fixAlbum(RuntimeEnvironment.getApplication(), albumDir, false, false, null);

        Album album = Album.parseDirectory(albumDir);
        assertEquals(false, album.getNeedsFixing());
        assertEquals(1, album.getQuads().size());
    }
}
