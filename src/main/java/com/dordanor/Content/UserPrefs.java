package com.dordanor.Content;

import android.util.Log;

import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.iOSTime;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One namespace of the user's preferences (see Library.getDefaultUserPrefs). The values are JSON
 * values kept in one JSON object, stored as "<namespace>.json". Changes stay in memory until
 * flush(). Getters convert between number types, since the same key may be written as an int
 * and read as a long or a double. Dates are stored as iOS time (seconds since 2001).
 */
public class UserPrefs
{
    private final File mFile;
    private JSONObject mValues;

    UserPrefs(File file)
    {
        mFile = file;
        String text = FileUtils.loadString(file);
        if (text != null)
        {
            try
            {
                mValues = new JSONObject(text);
            }
            catch (JSONException e)
            {
                Log.w("UserPrefs", "Unreadable prefs " + file + " : " + e.getMessage());
            }
        }
        if (mValues == null)
        {
            mValues = new JSONObject();
        }
    }

    /**
     * Stores a JSON value: a String, a number, a Boolean, a JSONObject or a JSONArray. Null
     * removes the key.
     */
    public synchronized void put(String key, Object value)
    {
        try
        {
            mValues.put(key, value);
        }
        catch (JSONException e)
        {
            // only non-finite doubles are refused
            Log.w("UserPrefs", "Can't store " + key + " : " + e.getMessage());
        }
    }

    public synchronized void increment(String key, int by)
    {
        put(key, mValues.optInt(key, 0) + by);
    }

    public synchronized void remove(String key)
    {
        mValues.remove(key);
    }

    public synchronized void clear()
    {
        mValues = new JSONObject();
    }

    public synchronized boolean contains(String key)
    {
        return mValues.has(key);
    }

    public boolean hasKey(String key)
    {
        return contains(key);
    }

    public synchronized String getString(String key, String defaultValue)
    {
        Object value = mValues.opt(key);
        return value == null || value == JSONObject.NULL ? defaultValue : value.toString();
    }

    public String getString(String key)
    {
        return getString(key, null);
    }

    public synchronized int getInt(String key, int defaultValue)
    {
        return mValues.optInt(key, defaultValue);
    }

    public int getInt(String key)
    {
        return getInt(key, 0);
    }

    public synchronized long getLong(String key, long defaultValue)
    {
        return mValues.optLong(key, defaultValue);
    }

    public long getLong(String key)
    {
        return getLong(key, 0);
    }

    public synchronized double getDouble(String key, double defaultValue)
    {
        return mValues.optDouble(key, defaultValue);
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue)
    {
        Object value = mValues.opt(key);
        if (value instanceof Number)
        {
            return ((Number) value).doubleValue() != 0;
        }
        return mValues.optBoolean(key, defaultValue);
    }

    /**
     * Returns null when the key is absent or does not hold an object.
     */
    public synchronized JSONObject getJSONObject(String key)
    {
        return mValues.optJSONObject(key);
    }

    public synchronized Date getDate(String key, Date defaultValue)
    {
        if (!mValues.has(key))
        {
            return defaultValue;
        }
        return iOSTime.dateFromDouble(mValues.optDouble(key, 0));
    }

    public Date getDate(String key)
    {
        return getDate(key, null);
    }

    /**
     * The stored date as ISO 8601 UTC text ("2021-03-04T05:06:07Z"), or null when absent.
     */
    public String getDateString(String key)
    {
        Date date = getDate(key);
        if (date == null)
        {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Writes the values to disk.
     */
    public void flush()
    {
        byte[] data;
        synchronized (this)
        {
            data = mValues.toString().getBytes(StandardCharsets.UTF_8);
        }
        synchronized (mFile)
        {
            FileUtils.atomicWriteFile(data, mFile);
        }
    }
}
