package com.dordanor.Content;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Core.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * One photo found on a shot (a photo of an album page): its four corners on the shot, its
 * rotation, its colour correction and its metadata (title, date, place, people).
 *
 * Files of a shot "Photo_X.jpg" in its album folder:
 * - "Photo_X_thumb.jpg": a small copy of the shot;
 * - "Photo_X_quads.txt": the photos found on it, in inner-index order (see saveQuadsToFile);
 * - per photo, named by the photo's id: "Photo_X_inner_<id>.jpg" (the extracted photo, warped
 *   to a rectangle), "Photo_X_inner_<id>_thumb.jpg" (the grid thumbnail) and
 *   "Photo_X_inner_<id>_thumb2.jpg" (a screen-sized copy).
 * A new crop gives the photo a new id, so the old extracted files can be told apart and deleted.
 *
 * Corners are in the shot's pixels: 1 top-left, 2 top-right, 3 bottom-right, 4 bottom-left of
 * the photo as it lies on the shot. The rotation (0, 90, 180 or 270 degrees, counter-clockwise, as
 * the viewer turns it) turns the extracted photo upright.
 */
public class AnnotatedQuad
{
    public static final String QUADS_SUFFIX = "_quads.txt";
    private static final String INNER = "_inner_";
    private static final String THUMB_SUFFIX = "_thumb.jpg";
    private static final String THUMB2_SUFFIX = "_thumb2.jpg";

    // Keys of one photo's entry in the quads file
    private static final String KEY_ID = "Id";
    private static final String[] KEY_CORNERS = {"X1", "Y1", "X2", "Y2", "X3", "Y3", "X4", "Y4"};
    private static final String KEY_ROTATION = "Rotation";
    private static final String KEY_COLOR_ADJUSTER = "ColorAdjuster";
    private static final String KEY_METADATA = "Metadata";

    private static final Random sRandom = new Random();

    public int x1, y1, x2, y2, x3, y3, x4, y4;

    private String mId;
    private int mRotation;
    private ColorAdjuster mColorAdjuster;
    private NSDictionary mMetadata = new NSDictionary();
    private File mShotFile;
    private int mInnerPhotoIndex;
    private Album mAlbum;

    protected AnnotatedQuad()
    {
    }

    /**
     * A new photo on the shot, with a new id. corners holds x1, y1 .. x4, y4.
     */
    public AnnotatedQuad(File shotFile, int[] corners)
    {
        mShotFile = shotFile;
        mId = newId();
        setCorners(corners);
    }

    static String newId()
    {
        return String.format(Locale.US, "%08x", sRandom.nextInt());
    }

    void setCorners(int[] c)
    {
        x1 = c[0];
        y1 = c[1];
        x2 = c[2];
        y2 = c[3];
        x3 = c[4];
        y3 = c[5];
        x4 = c[6];
        y4 = c[7];
    }

    int[] getCorners()
    {
        return new int[]{x1, y1, x2, y2, x3, y3, x4, y4};
    }

    String getId()
    {
        return mId;
    }

    public File getShotFile()
    {
        return mShotFile;
    }

    private String getShotBase()
    {
        return FileUtils.removeExtension(getShotFile().getAbsolutePath());
    }

    public String getShotThumbFile()
    {
        return getShotBase() + THUMB_SUFFIX;
    }

    public String getQuadFile()
    {
        return getShotBase() + QUADS_SUFFIX;
    }

    public String getExtractedFile()
    {
        return getShotBase() + INNER + mId + ".jpg";
    }

    /**
     * The grid thumbnail of the extracted photo.
     */
    public String getExtractedThumbFile()
    {
        return getShotBase() + INNER + mId + THUMB_SUFFIX;
    }

    /**
     * A screen-sized copy of the extracted photo.
     */
    public String getExtractedThumb2File()
    {
        return getShotBase() + INNER + mId + THUMB2_SUFFIX;
    }

    public File getAlbumFile()
    {
        return mAlbum != null ? mAlbum.getFile() : getShotFile().getParentFile();
    }

    public String getAlbumId()
    {
        return getAlbumFile().getName();
    }

    /**
     * Names the photo in the album's saved order (reorder.txt) and as the album cover: the name of
     * its extracted file without the extension.
     */
    public String getReorderId()
    {
        return FileUtils.removeExtension(new File(getExtractedFile()).getName());
    }

    /**
     * The photo's place in its shot's quads file.
     */
    public int getInnerPhotoIndex()
    {
        return mInnerPhotoIndex;
    }

    public void setInnerPhotoIndex(int innerPhotoIndex)
    {
        mInnerPhotoIndex = innerPhotoIndex;
    }

    public int getIntRotation()
    {
        return mRotation;
    }

    public void setRotation(int rotation)
    {
        mRotation = rotation;
    }

    /**
     * Null when the photo has no colour correction.
     */
    public ColorAdjuster getColorAdjuster()
    {
        return mColorAdjuster;
    }

    public void setColorAdjuster(ColorAdjuster colorAdjuster)
    {
        mColorAdjuster = colorAdjuster;
    }

    public NSDictionary getMetadata()
    {
        return mMetadata;
    }

    public void setMetadata(NSDictionary metadata)
    {
        mMetadata = metadata != null ? metadata : new NSDictionary();
    }

    // ==================
    // The quads file
    // ==================

    /**
     * Reads a quads file and appends its photos to quads, with inner indexes from 0. The photos
     * belong to album when one is given. Returns false when the file is missing or unreadable;
     * nothing is appended then.
     *
     * The file is an XML property list: an array with one dictionary per photo, holding Id (the
     * string naming its files), X1, Y1 .. X4, Y4 (corners in the shot's pixels), Rotation
     * (degrees), ColorAdjuster (optional; see ColorAdjuster) and Metadata (the photo's
     * dictionary: Title, Year, Month, Day, Place, Friends ...). The shot is the file's name
     * without "_quads.txt", plus ".jpg".
     */
    public static boolean quadsFromFile(File file, List<AnnotatedQuad> quads, Album album)
    {
        if (!file.exists())
        {
            return false;
        }

        NSArray entries;
        try
        {
            entries = (NSArray) PropertyListParser.parse(file);
        }
        catch (Exception e)
        {
            Log.w("AnnotatedQuad", "Unreadable quads file " + file + " : " + e);
            return false;
        }

        String path = file.getAbsolutePath();
        File shotFile = new File(path.substring(0, path.length() - QUADS_SUFFIX.length()) + ".jpg");
        for (int i = 0; i < entries.count(); i++)
        {
            NSDictionary entry = (NSDictionary) entries.objectAtIndex(i);
            AnnotatedQuad quad = new AnnotatedQuad();
            quad.mShotFile = shotFile;
            quad.mInnerPhotoIndex = i;
            quad.mAlbum = album;
            quad.mId = ((NSString) entry.get(KEY_ID)).getContent();
            int[] corners = new int[8];
            for (int c = 0; c < 8; c++)
            {
                corners[c] = ((NSNumber) entry.get(KEY_CORNERS[c])).intValue();
            }
            quad.setCorners(corners);
            NSObject rotation = entry.get(KEY_ROTATION);
            quad.mRotation = rotation != null ? ((NSNumber) rotation).intValue() : 0;
            NSObject adjuster = entry.get(KEY_COLOR_ADJUSTER);
            if (adjuster != null)
            {
                quad.mColorAdjuster = ColorAdjuster.fromDictionary((NSDictionary) adjuster);
            }
            NSObject metadata = entry.get(KEY_METADATA);
            if (metadata != null)
            {
                quad.mMetadata = (NSDictionary) metadata;
            }
            quads.add(quad);
        }
        return true;
    }

    /**
     * Writes the photos, in list order, as the shot's quads file (format in quadsFromFile).
     */
    public static boolean saveQuadsToFile(File file, List<AnnotatedQuad> quads)
    {
        NSArray entries = new NSArray(quads.size());
        for (int i = 0; i < quads.size(); i++)
        {
            AnnotatedQuad quad = quads.get(i);
            NSDictionary entry = new NSDictionary();
            entry.put(KEY_ID, quad.mId);
            int[] corners = quad.getCorners();
            for (int c = 0; c < 8; c++)
            {
                entry.put(KEY_CORNERS[c], corners[c]);
            }
            entry.put(KEY_ROTATION, quad.mRotation);
            if (quad.mColorAdjuster != null)
            {
                entry.put(KEY_COLOR_ADJUSTER, quad.mColorAdjuster.toDictionary());
            }
            entry.put(KEY_METADATA, quad.mMetadata);
            entries.setValue(i, entry);
        }

        byte[] data = entries.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
        return FileUtils.atomicWriteFile(data, file);
    }
}
