package com.dordanor.Content;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dordanor.Camera.AlbumProcessor;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.Utils;

import java.io.File;
import java.io.FileFilter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An album: a folder of shots (photos of album pages) and the photos found on them.
 *
 * Files in the album folder:
 * - the shots "Photo_<time>.jpg" with their own files (see AnnotatedQuad);
 * - "metadata.txt": the album's dictionary as an XML property list (Title, Year, CoverPhoto ...);
 * - "reorder.txt": the user's order of the photos, one reorder id (AnnotatedQuad.getReorderId)
 *   per line; photos not listed follow in shot order;
 * - "<file>.deleted": marks a deleted file until the backup deletes its copy;
 * - ".uploaded/": the backup's bookkeeping.
 *
 * The photos are in shot order (shot names carry their time), then in inner-index order, then
 * rearranged by reorder.txt.
 */
public class Album
{
    static final String SHOT_PREFIX = "Photo_";
    private static final String METADATA_FILE = "metadata.txt";
    private static final String REORDER_FILE = "reorder.txt";

    private static final String KEY_TITLE = "Title";
    private static final String KEY_YEAR = "Year";
    private static final String KEY_FRIENDS = "Friends";
    private static final String KEY_NAME = "name";

    // One album fix at a time in the app: the camera and the album screen may both ask for one.
    private static final Object FIX_LOCK = new Object();
    // The album folders a fix has been asked for and not ended yet.
    private static final Set<File> FIXING = Collections.synchronizedSet(new HashSet<File>());

    public interface ProgressListener
    {
        enum ProgressStage
        {
            CROPPING,
            DETECTION,
            SAVING
        }

        /**
         * progress runs from 0 to 1 over the whole job. May be called on any thread.
         */
        void onProgress(ProgressStage stage, float progress);

        boolean shouldCancel();
    }

    private final List<AnnotatedQuad> mQuads;
    private final File mFile;
    private boolean mNeedsFixing;
    private NSDictionary mMetadata;

    /**
     * needsFixing tells that some shot still has to be processed (see fixAlbum).
     */
    public Album(List<AnnotatedQuad> quads, File file, boolean needsFixing)
    {
        mQuads = quads;
        mFile = file;
        mNeedsFixing = needsFixing;
    }

    public List<AnnotatedQuad> getQuads()
    {
        return mQuads;
    }

    public File getFile()
    {
        return mFile;
    }

    /**
     * The album's name in the library and in the backup: its folder name.
     */
    public String getId()
    {
        return mFile.getName();
    }

    /**
     * False while a fix of the album's folder is under way, so that only one is started.
     */
    public boolean getNeedsFixing()
    {
        return mNeedsFixing && !FIXING.contains(mFile);
    }

    public NSDictionary metadata()
    {
        if (mMetadata == null)
        {
            mMetadata = loadMetadata(mFile.getAbsolutePath());
        }
        return mMetadata;
    }

    public boolean resaveMetadata()
    {
        byte[] data = metadata().toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
        return FileUtils.atomicWriteFile(data, new File(mFile, METADATA_FILE));
    }

    public String getTitle()
    {
        return getTitle(metadata());
    }

    /**
     * The album's first year, 0 when unknown.
     */
    public int fromYear()
    {
        NSObject year = metadata().get(KEY_YEAR);
        return year instanceof NSNumber ? ((NSNumber) year).intValue() : 0;
    }

    /**
     * Saves the photos' order and makes it this album's order.
     */
    public void saveReorder(List<AnnotatedQuad> quads)
    {
        List<String> order = new ArrayList<>();
        for (AnnotatedQuad quad : quads)
        {
            order.add(quad.getReorderId());
        }
        saveReorder(mFile, order);

        if (mQuads != quads)
        {
            mQuads.clear();
            mQuads.addAll(quads);
        }
    }

    // ==================
    // Reading an album
    // ==================

    /**
     * Reads the album folder. An album needs fixing when a shot on this device has not been
     * processed yet, or misses its thumbnail or one of its photos' files.
     */
    public static Album parseDirectory(File dir)
    {
        List<AnnotatedQuad> quads = new ArrayList<>();
        Album album = new Album(quads, dir, false);

        for (File shot : listShots(dir))
        {
            File quadFile = quadFileOf(shot);
            if (!quadFile.exists())
            {
                album.mNeedsFixing |= shot.exists();
                continue;
            }

            List<AnnotatedQuad> shotQuads = new ArrayList<>();
            AnnotatedQuad.quadsFromFile(quadFile, shotQuads, album);
            if (shot.exists())
            {
                album.mNeedsFixing |= needsExtraction(shot, shotQuads);
            }
            quads.addAll(shotQuads);
        }

        applyReorder(quads, loadReorder(dir));
        return album;
    }

    /**
     * A shot with photos needs its thumbnail and each photo's three files.
     */
    private static boolean needsExtraction(File shot, List<AnnotatedQuad> quads)
    {
        if (quads.isEmpty())
        {
            return false;
        }
        if (!new File(quads.get(0).getShotThumbFile()).exists())
        {
            return true;
        }
        for (AnnotatedQuad quad : quads)
        {
            if (!hasExtractedFiles(quad))
            {
                return true;
            }
        }
        return false;
    }

    static boolean hasExtractedFiles(AnnotatedQuad quad)
    {
        return new File(quad.getExtractedFile()).exists()
                && new File(quad.getExtractedThumbFile()).exists()
                && new File(quad.getExtractedThumb2File()).exists();
    }

    /**
     * The shots of the album, in time order: the shot pictures on this device and the shots known
     * only by their quads file (restored from the backup).
     */
    static List<File> listShots(File dir)
    {
        File[] files = dir.listFiles();
        List<File> shots = new ArrayList<>();
        if (files == null)
        {
            return shots;
        }

        for (File file : files)
        {
            String name = file.getName();
            if (!name.startsWith(SHOT_PREFIX))
            {
                continue;
            }
            if (name.endsWith(AnnotatedQuad.QUADS_SUFFIX))
            {
                File shot = new File(dir, name.substring(0, name.length() - AnnotatedQuad.QUADS_SUFFIX.length()) + ".jpg");
                if (!shot.exists())
                {
                    shots.add(shot);
                }
            }
            else if (name.endsWith(".jpg") && !name.contains("_inner_") && !name.endsWith("_thumb.jpg"))
            {
                shots.add(file);
            }
        }

        Collections.sort(shots);
        return shots;
    }

    private static File quadFileOf(File shot)
    {
        return new File(FileUtils.removeExtension(shot.getPath()) + AnnotatedQuad.QUADS_SUFFIX);
    }

    /**
     * Tells the files that belong to the album's photos (shots and their files) from the album's
     * own files and markers.
     */
    static boolean isPhotoFile(String name)
    {
        return name.startsWith(SHOT_PREFIX) && !name.endsWith(FileUtils.DELETED_SUFFIX) && !name.endsWith(".tmp");
    }

    /**
     * The grid thumbnails of the album's photos: one file per photo.
     */
    public static List<File> listThumbnails(File albumDir)
    {
        File[] thumbs = albumDir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                String name = file.getName();
                return name.startsWith(SHOT_PREFIX) && name.contains("_inner_") && name.endsWith("_thumb.jpg");
            }
        });
        return thumbs == null ? new ArrayList<File>() : Arrays.asList(thumbs);
    }

    // ==================
    // Order
    // ==================

    static List<String> loadReorder(File dir)
    {
        List<String> order = new ArrayList<>();
        String text = FileUtils.loadString(new File(dir, REORDER_FILE));
        if (text != null)
        {
            for (String line : text.split("\n"))
            {
                if (!line.trim().isEmpty())
                {
                    order.add(line.trim());
                }
            }
        }
        return order;
    }

    static void saveReorder(File dir, List<String> order)
    {
        StringBuilder text = new StringBuilder();
        for (String id : order)
        {
            text.append(id).append('\n');
        }
        FileUtils.atomicWriteFile(text.toString().getBytes(StandardCharsets.UTF_8), new File(dir, REORDER_FILE));
    }

    /**
     * Listed photos come first, in list order; the others follow in their current order.
     */
    private static void applyReorder(List<AnnotatedQuad> quads, List<String> order)
    {
        if (order.isEmpty())
        {
            return;
        }

        final Map<AnnotatedQuad, Integer> rank = new HashMap<>();
        Map<String, Integer> position = new HashMap<>();
        for (int i = 0; i < order.size(); i++)
        {
            if (!position.containsKey(order.get(i)))
            {
                position.put(order.get(i), i);
            }
        }
        for (int i = 0; i < quads.size(); i++)
        {
            Integer listed = position.get(quads.get(i).getReorderId());
            rank.put(quads.get(i), listed != null ? listed : order.size() + i);
        }
        Collections.sort(quads, new Comparator<AnnotatedQuad>()
        {
            @Override
            public int compare(AnnotatedQuad a, AnnotatedQuad b)
            {
                return Integer.compare(rank.get(a), rank.get(b));
            }
        });
    }

    // ==================
    // Metadata
    // ==================

    /**
     * The dictionary in the album folder's metadata.txt; empty when there is none.
     */
    public static NSDictionary loadMetadata(String dirPath)
    {
        File file = new File(dirPath, METADATA_FILE);
        if (file.exists())
        {
            try
            {
                return (NSDictionary) PropertyListParser.parse(file);
            }
            catch (Exception e)
            {
                Log.w("Album", "Unreadable album metadata " + file + " : " + e);
            }
        }
        return new NSDictionary();
    }

    public static String getTitle(NSDictionary metadata)
    {
        NSObject title = metadata.get(KEY_TITLE);
        return title instanceof NSString ? ((NSString) title).getContent() : null;
    }

    /**
     * The names in a photo's or album's "Friends" array ([{name: ...}]); null when it has none.
     */
    public static List<String> getFriends(NSDictionary metadata)
    {
        NSObject friends = metadata.get(KEY_FRIENDS);
        if (!(friends instanceof NSArray))
        {
            return null;
        }
        List<String> names = new LinkedList<>();
        for (NSObject friend : ((NSArray) friends).getArray())
        {
            NSObject name = friend instanceof NSDictionary ? ((NSDictionary) friend).get(KEY_NAME) : null;
            if (name instanceof NSString)
            {
                names.add(((NSString) name).getContent());
            }
        }
        return names;
    }

    /**
     * A number that sorts dates, a missing month or day (0) sorting first: 1987-06-00 gives
     * 19870600.
     */
    public static int sortIntForDate(int year, int month, int day)
    {
        return year * 10000 + month * 100 + day;
    }

    // ==================
    // Processing
    // ==================

    /**
     * Marks the folder as under a fix from now until fixAlbum ends, for a fix that starts later on a worker.
     */
    public static void fixAsked(File dir)
    {
        FIXING.add(dir);
    }

    /**
     * Processes what the album folder still misses: finds the photos on shots that have no quads
     * file yet, and extracts the photos (and writes the thumbnails) whose files are missing. When
     * that changed the album, a refresh-album broadcast tells the album screen to reload it.
     * Runs on the calling thread; one fix runs at a time.
     */
    public static void fixAlbum(Context context, File dir, boolean negative, boolean justOne, ProgressListener listener)
    {
        boolean changed = false;
        fixAsked(dir);
        synchronized (FIX_LOCK)
        {
            List<String> undetected = new ArrayList<>();
            List<File> detected = new ArrayList<>();
            for (File shot : listShots(dir))
            {
                if (!shot.exists())
                {
                    continue;
                }
                if (!quadFileOf(shot).exists())
                {
                    undetected.add(shot.getAbsolutePath());
                }
                else
                {
                    detected.add(shot);
                }
            }

            for (int i = 0; i < detected.size(); i++)
            {
                if (listener != null && listener.shouldCancel())
                {
                    break;
                }
                File shot = detected.get(i);
                List<AnnotatedQuad> quads = new ArrayList<>();
                AnnotatedQuad.quadsFromFile(quadFileOf(shot), quads, null);
                if (!needsExtraction(shot, quads))
                {
                    continue;
                }
                if (listener != null)
                {
                    listener.onProgress(ProgressListener.ProgressStage.CROPPING, (float) i / detected.size());
                }
                changed |= AlbumProcessor.extractPhotos(shot, quads);
            }

            if (!undetected.isEmpty())
            {
                runDetectionForShots(context, undetected, negative, justOne, listener);
                changed = true;
            }
        }
        FIXING.remove(dir);

        if (changed)
        {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Utils.BROADCAST_REFRESH_ALBUM));
        }
    }

    /**
     * Finds the photos on each shot, writes the shot's quads file (an empty one when nothing is
     * found), the shot's thumbnail and each photo's extracted files. negative: the shots are of
     * film negatives, so the photos are inverted. justOne: each shot holds one photo, the largest
     * found. A shot with no photo found is reported as wrong media.
     */
    public static void runDetectionForShots(Context context, List<String> shots, boolean negative, boolean justOne, ProgressListener listener)
    {
        for (int i = 0; i < shots.size(); i++)
        {
            if (listener != null)
            {
                if (listener.shouldCancel())
                {
                    return;
                }
                listener.onProgress(ProgressListener.ProgressStage.DETECTION, (float) i / shots.size());
            }

            File shot = new File(shots.get(i));
            List<AnnotatedQuad> quads = AlbumProcessor.detectPhotos(shot, negative, justOne);

            if (listener != null)
            {
                listener.onProgress(ProgressListener.ProgressStage.SAVING, (i + 0.5f) / shots.size());
            }
            AnnotatedQuad.saveQuadsToFile(quadFileOf(shot), quads);
            if (quads.isEmpty())
            {
                AlbumProcessor.reportWrongMedia(context);
            }

            if (listener != null)
            {
                listener.onProgress(ProgressListener.ProgressStage.CROPPING, (i + 0.75f) / shots.size());
            }
            AlbumProcessor.extractPhotos(shot, quads);
        }
    }
}
