package com.dordanor.Content;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dordanor.Application;
import com.dordanor.Core.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The user's photo library on this device: a folder holding one folder per album.
 *
 * Layout of the library folder ("<external files>/<first word of the internal app name>"):
 * - "album_<yyyyMMdd_HHmmss>/": an album of the user (see Album for its files);
 * - "shared|<name>/": an album shared with the user by someone else;
 * - "<album>.deleted": marks an album deleted here, until the backup deletes its copy.
 *
 * The user's preferences are kept apart, as one JSON file per namespace in "<files>/prefs/".
 */
public class Library
{
    private static final String ALBUM_PREFIX = "album_";
    private static final String SHARED_PREFIX = "shared|";
    private static final String DEFAULT_PREFS = "Default";
    private static final String AB_TESTS_PREFS = "ABTests";

    private static Library sDefault;
    private static final Map<String, UserPrefs> sPrefs = new HashMap<>();
    private static long sLastPhotoTime;

    private final File mPath;

    private Library(File path)
    {
        mPath = path;
        FileUtils.createFolderIfNeeded(mPath);
    }

    /**
     * Sets up the app's default library, its folder and its preferences, as the app starts.
     */
    public static synchronized void init(Context context)
    {
        sDefault = new Library(new File(context.getExternalFilesDir(null), Application.getInternalAppName().split(" ")[0]));
        synchronized (sPrefs)
        {
            sPrefs.clear();
        }
    }

    public static synchronized Library getDefault()
    {
        if (sDefault == null)
        {
            Context context = Application.get();
            String appName = Application.getInternalAppName();
            sDefault = new Library(new File(context.getExternalFilesDir(null), appName.split(" ")[0]));
        }
        return sDefault;
    }

    public File getPath()
    {
        return mPath;
    }

    /**
     * The album folders, oldest first. ownOnly leaves out the albums others shared with the user.
     */
    public File[] listAlbums(boolean ownOnly)
    {
        File[] albums = mPath.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                String name = file.getName();
                return file.isDirectory() && (name.startsWith(ALBUM_PREFIX) || (!ownOnly && name.startsWith(SHARED_PREFIX)));
            }
        });
        if (albums == null)
        {
            return new File[0];
        }
        Arrays.sort(albums);
        return albums;
    }

    /**
     * The album folders whose files the backup uploads: the user's own albums.
     */
    public File[] listAlbumFiles()
    {
        return listAlbums(true);
    }

    /**
     * The "<album>.deleted" markers of albums deleted on this device.
     */
    public File[] listDeletedAlbums()
    {
        return mPath.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                return file.isFile() && file.getName().endsWith(FileUtils.DELETED_SUFFIX);
            }
        });
    }

    /**
     * Creates a new, empty album folder.
     */
    public File newAlbumFile()
    {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File album = new File(mPath, ALBUM_PREFIX + stamp);
        for (int i = 2; album.exists(); i++)
        {
            album = new File(mPath, ALBUM_PREFIX + stamp + "_" + i);
        }
        FileUtils.createFolderIfNeeded(album);
        return album;
    }

    /**
     * Moves the photos of all the user's albums into the oldest one, keeping their saved order
     * (the oldest album's photos first), and deletes the emptied albums.
     */
    public void mergeToOneAlbum()
    {
        File[] albums = listAlbums(true);
        if (albums.length < 2)
        {
            return;
        }

        File target = albums[0];
        List<String> order = Album.loadReorder(target);
        for (int i = 1; i < albums.length; i++)
        {
            order.addAll(Album.loadReorder(albums[i]));
            File[] files = albums[i].listFiles();
            if (files != null)
            {
                for (File file : files)
                {
                    String name = file.getName();
                    if (file.isFile() && Album.isPhotoFile(name))
                    {
                        file.renameTo(new File(target, name));
                    }
                }
            }
            FileUtils.deleteFile(albums[i], true);
        }
        Album.saveReorder(target, order);
    }

    /**
     * "<album>/Photo_<yyyyMMdd_HHmmss_SSS>.jpg" for a new shot; the folder is not created. Each
     * call gives a later time than the one before, so names never repeat.
     */
    public static File newPhotoFile(File albumDir)
    {
        long time;
        synchronized (Library.class)
        {
            time = Math.max(System.currentTimeMillis(), sLastPhotoTime + 1);
            sLastPhotoTime = time;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(time));
        return new File(albumDir, Album.SHOT_PREFIX + stamp + ".jpg");
    }

    /**
     * Deletes the photos: each leaves its shot's quads file, and its extracted files are deleted.
     * A shot left with no photos is deleted with its thumbnail and quads file. Deleted files leave
     * markers for the backup.
     */
    public static void deletePhotos(List<AnnotatedQuad> quads)
    {
        Map<String, List<AnnotatedQuad>> byQuadFile = new LinkedHashMap<>();
        for (AnnotatedQuad quad : quads)
        {
            List<AnnotatedQuad> group = byQuadFile.get(quad.getQuadFile());
            if (group == null)
            {
                group = new ArrayList<>();
                byQuadFile.put(quad.getQuadFile(), group);
            }
            group.add(quad);
        }

        for (Map.Entry<String, List<AnnotatedQuad>> entry : byQuadFile.entrySet())
        {
            File quadFile = new File(entry.getKey());
            List<AnnotatedQuad> onDisk = new ArrayList<>();
            AnnotatedQuad.quadsFromFile(quadFile, onDisk, null);
            for (AnnotatedQuad deleted : entry.getValue())
            {
                for (int i = onDisk.size() - 1; i >= 0; i--)
                {
                    if (onDisk.get(i).getId().equals(deleted.getId()))
                    {
                        onDisk.remove(i);
                    }
                }
                FileUtils.deleteFile(new File(deleted.getExtractedFile()), true);
                FileUtils.deleteFile(new File(deleted.getExtractedThumbFile()), true);
                FileUtils.deleteFile(new File(deleted.getExtractedThumb2File()), true);
            }

            if (onDisk.isEmpty())
            {
                AnnotatedQuad any = entry.getValue().get(0);
                FileUtils.deleteFile(any.getShotFile(), true);
                FileUtils.deleteFile(new File(any.getShotThumbFile()), true);
                FileUtils.deleteFile(quadFile, true);
            }
            else
            {
                AnnotatedQuad.saveQuadsToFile(quadFile, onDisk);
            }
        }
    }

    // ==================
    // Preferences
    // ==================

    public static UserPrefs getDefaultUserPrefs()
    {
        return getDefaultUserPrefs(DEFAULT_PREFS);
    }

    /**
     * The preferences of one namespace (e.g. "Cloud"); one shared instance per namespace.
     */
    public static UserPrefs getDefaultUserPrefs(String namespace)
    {
        synchronized (sPrefs)
        {
            UserPrefs prefs = sPrefs.get(namespace);
            if (prefs == null)
            {
                File dir = new File(Application.get().getFilesDir(), "prefs");
                prefs = new UserPrefs(new File(dir, namespace + ".json"));
                sPrefs.put(namespace, prefs);
            }
            return prefs;
        }
    }

    /**
     * The A/B test values the server assigned to this user.
     */
    public static UserPrefs getABTestsPrefs()
    {
        return getDefaultUserPrefs(AB_TESTS_PREFS);
    }

    /**
     * Converts a property-list value to the matching JSON value: a dictionary to a JSONObject, an
     * array to a JSONArray, numbers, booleans and strings to themselves.
     */
    public static Object NSObjectToJSON(NSObject object) throws JSONException
    {
        if (object instanceof NSDictionary)
        {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet())
            {
                json.put(entry.getKey(), NSObjectToJSON(entry.getValue()));
            }
            return json;
        }
        if (object instanceof NSArray)
        {
            JSONArray json = new JSONArray();
            for (NSObject item : ((NSArray) object).getArray())
            {
                json.put(NSObjectToJSON(item));
            }
            return json;
        }
        if (object instanceof NSNumber)
        {
            NSNumber number = (NSNumber) object;
            if (number.type() == NSNumber.BOOLEAN)
            {
                return number.boolValue();
            }
            return number.isReal() ? (Object) number.doubleValue() : (Object) number.longValue();
        }
        return object == null ? JSONObject.NULL : object.toJavaObject().toString();
    }
}
