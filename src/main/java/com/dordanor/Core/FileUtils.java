package com.dordanor.Core;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers shared by the library, the camera and the cloud code.
 *
 * A deletion can leave a marker behind: deleting "x" with markDeleted writes an empty "x.deleted"
 * beside it. The cloud uploader turns such a marker into the deletion of the backed-up copy (a
 * marker in the library root stands for a whole album).
 */
public class FileUtils
{
    private static final String TAG = "FileUtils";

    public static final String DELETED_SUFFIX = ".deleted";

    /**
     * Writes the bytes to a temporary file beside the target and renames it into place, so a
     * reader never sees a half-written file. Missing parent folders are created.
     */
    public static boolean atomicWriteFile(byte[] data, File target)
    {
        File parent = target.getParentFile();
        if (parent != null && !createFolderIfNeeded(parent))
        {
            return false;
        }

        File tmp = new File(target.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp))
        {
            out.write(data);
        }
        catch (IOException e)
        {
            Log.w(TAG, "Error writing " + target + " : " + e.getMessage());
            tmp.delete();
            return false;
        }

        return renameOver(tmp, target);
    }

    /**
     * Copies src to a temporary file beside dst, then renames it into place.
     */
    public static boolean atomicCopyFile(File src, File dst)
    {
        File parent = dst.getParentFile();
        if (parent != null && !createFolderIfNeeded(parent))
        {
            return false;
        }

        File tmp = new File(dst.getPath() + ".tmp");
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(tmp))
        {
            copyStream(in, out);
        }
        catch (IOException e)
        {
            Log.w(TAG, "Error copying " + src + " to " + dst + " : " + e.getMessage());
            tmp.delete();
            return false;
        }

        return renameOver(tmp, dst);
    }

    private static boolean renameOver(File tmp, File target)
    {
        if (tmp.renameTo(target))
        {
            return true;
        }

        // some file systems refuse to rename over an existing file
        target.delete();
        if (tmp.renameTo(target))
        {
            return true;
        }

        tmp.delete();
        return false;
    }

    /**
     * Deletes a file, or a folder with everything in it. With markDeleted an empty
     * "<name>.deleted" marker is left beside it for the cloud backup.
     */
    public static boolean deleteFile(File file, boolean markDeleted)
    {
        if (file == null)
        {
            return false;
        }

        boolean existed = file.exists();
        boolean deleted = deleteRecursive(file);

        if (markDeleted && existed)
        {
            try
            {
                new File(file.getPath() + DELETED_SUFFIX).createNewFile();
            }
            catch (IOException e)
            {
                Log.w(TAG, "Error marking " + file + " as deleted : " + e.getMessage());
            }
        }

        return deleted;
    }

    private static boolean deleteRecursive(File file)
    {
        if (file.isDirectory())
        {
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    deleteRecursive(child);
                }
            }
        }

        return file.delete();
    }

    public static boolean createFolderIfNeeded(File folder)
    {
        return folder.isDirectory() || folder.mkdirs();
    }

    public static boolean pathExists(String path)
    {
        return path != null && new File(path).exists();
    }

    /**
     * "a/b/photo.jpg" gives "a/b/photo"; a name without a dot is returned as is.
     */
    public static String removeExtension(String name)
    {
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        if (dot <= slash + 1)
        {
            return name;
        }
        return name.substring(0, dot);
    }

    /**
     * Returns the file's text (UTF-8), or null when it can't be read.
     */
    public static String loadString(File file)
    {
        try (InputStream in = new FileInputStream(file))
        {
            return readString(in);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Returns the text of an asset (UTF-8), or null when there is no such asset.
     */
    public static String loadStringAsset(String assetPath, Context context)
    {
        try (InputStream in = context.getAssets().open(assetPath))
        {
            return readString(in);
        }
        catch (IOException e)
        {
            Log.w(TAG, "Missing asset " + assetPath);
            return null;
        }
    }

    /**
     * Players and decoders want a real file, so the asset is copied once to
     * "<cache>/assets/<asset path>" and that path is returned. Null when there is no such asset.
     */
    public static String pathForAsset(String asset, Context context)
    {
        File target = new File(new File(context.getCacheDir(), "assets"), asset);
        if (target.exists())
        {
            return target.getAbsolutePath();
        }

        File tmp = new File(target.getPath() + ".tmp");
        try (InputStream in = context.getAssets().open(asset))
        {
            createFolderIfNeeded(target.getParentFile());
            try (OutputStream out = new FileOutputStream(tmp))
            {
                copyStream(in, out);
            }
        }
        catch (IOException e)
        {
            Log.w(TAG, "Missing asset " + asset);
            tmp.delete();
            return null;
        }

        return renameOver(tmp, target) ? target.getAbsolutePath() : null;
    }

    private static String readString(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0)
        {
            out.write(buf, 0, n);
        }
    }
}
