/*
 * Checks that AnnotatedQuad writes and reads a shot's quads file, and how it names a photo's
 * files. It also covers how Album and Library keep a saved photo order and delete photos on disk.
 * Two helpers build the data: quad derives a quad from a shot file and an offset, and writeShot
 * lays out a shot's files and ends by saving its quads file. The album tests then parse the
 * directory, reorder it and delete through those classes. Each test makes its own album directory
 * inside the TemporaryFolder rule's folder, so one test's files never meet another's.
 */
package com.dordanor.Content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Utilities.MetadataUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The quads file round trip, the photos' file names, the saved order and deleting photos.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotatedQuadTest {

    /**
     * JUnit makes a fresh folder before each test and removes it afterwards; tests create their
     * album directories in it with newFolder.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * A friend entry holding only a name, so the round trip also compares an array of dictionaries
     * inside the metadata.
     */
    private static NSDictionary friend(String name) {
        NSDictionary d = new NSDictionary();
        d.put("name", name);
        return d;
    }

    /**
     * All eight corner values come from offset, so different offsets give different corners; for
     * example, offset 5 gives {5, 6, 105, 7, 106, 85, 8, 86}. The file names the tests check come
     * from the shot file, not from these values.
     */
    private static AnnotatedQuad quad(File shot, int offset) {
        return new AnnotatedQuad(shot, new int[]{offset, offset + 1, offset + 100, offset + 2, offset + 101, offset + 80, offset + 3, offset + 81});
    }

    /**
     * A shot with its quads file and each photo's three files, as detection leaves them.
     */
    private static List<AnnotatedQuad> writeShot(File shot, int count) throws Exception {
        // The shot and its thumbnail must exist, because Album.parseDirectory works from the files
        // it finds.
        shot.createNewFile();
        new File(shot.getPath().replace(".jpg", "_thumb.jpg")).createNewFile();
        List<AnnotatedQuad> quads = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Offsets 0, 10, 20 and so on keep the corners of each photo of one shot apart.
            AnnotatedQuad q = quad(shot, 10 * i);
            // The extracted photo and its two thumbnails are created empty; the tests look only at
            // their names and whether they exist.
            new File(q.getExtractedFile()).createNewFile();
            new File(q.getExtractedThumbFile()).createNewFile();
            new File(q.getExtractedThumb2File()).createNewFile();
            quads.add(q);
        }
        // Every quad here has the same shot, so the first quad's quads file name serves the whole
        // list, which is saved in the order it was built.
        assertTrue(AnnotatedQuad.saveQuadsToFile(new File(quads.get(0).getQuadFile()), quads));
        return quads;
    }

    @Test
    public void quadsFileRoundTrip() throws Exception {
        File album = mFolder.newFolder("album_1");
        File shot = new File(album, "Photo_20240101_101010_000.jpg");
        AnnotatedQuad first = quad(shot, 5);
        // A rotation, a colour adjuster and metadata that are not the defaults give the round trip
        // something to compare; the second quad keeps the defaults.
        first.setRotation(270);
        first.setColorAdjuster(new ColorAdjuster(0.1f, 1.2f, 0.5f, true));
        NSDictionary metadata = new NSDictionary();
        // The ampersand and angle brackets in the title test that such characters survive the
        // write and the read.
        metadata.put(MetadataUtils.KEY_TITLE, "Grandma & me <1987>");
        metadata.put(MetadataUtils.KEY_YEAR, 1987);
        NSDictionary place = new NSDictionary();
        place.put(MetadataUtils.KEY_PLACE_NAME, "Haifa");
        metadata.put(MetadataUtils.KEY_PLACE, place);
        metadata.put(MetadataUtils.KEY_FRIENDS, new NSArray(friend("Dana"), friend("Ron")));
        first.setMetadata(metadata);
        AnnotatedQuad second = quad(shot, 300);

        // The quads file takes the shot's name with _quads.txt in place of .jpg and sits in the
        // same album directory.
        File quadFile = new File(first.getQuadFile());
        assertEquals(new File(album, "Photo_20240101_101010_000_quads.txt"), quadFile);
        assertTrue(AnnotatedQuad.saveQuadsToFile(quadFile, Arrays.asList(first, second)));

        List<AnnotatedQuad> read = new ArrayList<>();
        // quadsFromFile appends what it reads to the given list and returns true; the third
        // argument is passed as null here.
        assertTrue(AnnotatedQuad.quadsFromFile(quadFile, read, null));
        assertEquals(2, read.size());
        AnnotatedQuad back = read.get(0);
        // The inner photo index is the quad's position in the file: 0 for the first written, 1 for
        // the second.
        assertEquals(0, back.getInnerPhotoIndex());
        assertEquals(1, read.get(1).getInnerPhotoIndex());
        // The arrays are compared as strings because array equality is identity in Java.
        assertEquals(Arrays.toString(first.getCorners()), Arrays.toString(back.getCorners()));
        assertEquals(270, back.getIntRotation());
        assertEquals(first.getColorAdjuster().toDictionary(), back.getColorAdjuster().toDictionary());
        assertTrue(MetadataUtils.isEqual(metadata, back.getMetadata()));
        assertEquals(first.getExtractedFile(), back.getExtractedFile());
        assertEquals(shot, back.getShotFile());
        // A quad saved with no adjuster reads back with a null adjuster but with an empty metadata
        // dictionary, not a null one.
        assertNull(read.get(1).getColorAdjuster());
        assertEquals(0, read.get(1).getMetadata().count());

        // A quads file that does not exist gives false rather than an exception.
        assertFalse(AnnotatedQuad.quadsFromFile(new File(album, "missing_quads.txt"), read, null));
    }

    @Test
    public void photoFilesAreNamedAfterTheShotAndThePhotoId() throws Exception {
        File album = mFolder.newFolder("album_2");
        AnnotatedQuad q = quad(new File(album, "Photo_1.jpg"), 0);
        String base = new File(album, "Photo_1").getPath();
        // The photo's name is the shot's path without .jpg, then _inner_, then an id, then .jpg.
        assertTrue(q.getExtractedFile().startsWith(base + "_inner_"));
        assertTrue(q.getExtractedFile().endsWith(".jpg"));
        assertEquals(q.getExtractedFile().replace(".jpg", "_thumb.jpg"), q.getExtractedThumbFile());
        assertEquals(q.getExtractedFile().replace(".jpg", "_thumb2.jpg"), q.getExtractedThumb2File());
        assertEquals(base + "_thumb.jpg", q.getShotThumbFile());
        // The album id is the name of the shot's directory.
        assertEquals("album_2", q.getAlbumId());
        assertEquals(album, q.getAlbumFile());
    }

    @Test
    public void savedOrderIsKeptAndNewPhotosFollow() throws Exception {
        File albumDir = mFolder.newFolder("album_3");
        // Shot a gets two photos and shot b gets one, so the parsed order starts a0, a1, b0.
        writeShot(new File(albumDir, "Photo_a.jpg"), 2);
        writeShot(new File(albumDir, "Photo_b.jpg"), 1);

        Album album = Album.parseDirectory(albumDir);
        assertFalse(album.getNeedsFixing());
        List<AnnotatedQuad> quads = album.getQuads();
        assertEquals(3, quads.size());
        // The reorder ids are taken before reordering, so the order can be compared across
        // separate parses of the directory.
        String a0 = quads.get(0).getReorderId();
        String a1 = quads.get(1).getReorderId();
        String b0 = quads.get(2).getReorderId();

        // Moves b's photo to the front: b0, a0, a1.
        List<AnnotatedQuad> reordered = new ArrayList<>(Arrays.asList(quads.get(2), quads.get(0), quads.get(1)));
        album.saveReorder(reordered);
        assertEquals(b0, album.getQuads().get(0).getReorderId());

        // A shot added after the order was saved appears on the reread after all three saved
        // photos, which keep their saved order.
        writeShot(new File(albumDir, "Photo_c.jpg"), 1);
        List<AnnotatedQuad> reread = Album.parseDirectory(albumDir).getQuads();
        assertEquals(4, reread.size());
        assertEquals(b0, reread.get(0).getReorderId());
        assertEquals(a0, reread.get(1).getReorderId());
        assertEquals(a1, reread.get(2).getReorderId());
        assertTrue(reread.get(3).getShotFile().getName().equals("Photo_c.jpg"));
    }

    @Test
    public void deletingPhotosUpdatesTheShotAndLeavesMarkers() throws Exception {
        File albumDir = mFolder.newFolder("album_4");
        List<AnnotatedQuad> twoPhotos = writeShot(new File(albumDir, "Photo_a.jpg"), 2);
        List<AnnotatedQuad> onePhoto = writeShot(new File(albumDir, "Photo_b.jpg"), 1);
        // Deletes one of the two photos of shot a and the only photo of shot b.
        AnnotatedQuad deleted = twoPhotos.get(0);

        Library.deletePhotos(Arrays.asList(deleted, onePhoto.get(0)));

        List<AnnotatedQuad> left = new ArrayList<>();
        // Shot a's quads file is written again and keeps only the photo that was not deleted.
        AnnotatedQuad.quadsFromFile(new File(deleted.getQuadFile()), left, null);
        assertEquals(1, left.size());
        assertEquals(twoPhotos.get(1).getExtractedFile(), left.get(0).getExtractedFile());
        assertFalse(new File(deleted.getExtractedFile()).exists());
        // The deleted photo's file is gone, and a marker with .deleted appended to its path is
        // left in its place.
        assertTrue(new File(deleted.getExtractedFile() + ".deleted").exists());

        // the shot left with no photo goes too
        assertFalse(onePhoto.get(0).getShotFile().exists());
        assertFalse(new File(onePhoto.get(0).getQuadFile()).exists());
        assertTrue(new File(onePhoto.get(0).getShotFile().getPath() + ".deleted").exists());

        // A fresh parse finds only shot a's remaining photo.
        assertEquals(1, Album.parseDirectory(albumDir).getQuads().size());
    }
}
