/*
 * Reads fields from a metadata record held as a plist NSDictionary, and decides whether two such
 * records hold the same data. The getters fall back rather than fail: an absent number reads as 0,
 * an absent or malformed place gives null, and an absent friends list gives null. isEqual builds
 * on these getters through compareString and compareNumber, so a missing entry counts the same as
 * an empty or zero one. The nested place dictionary and each friend dictionary both keep their
 * text under KEY_PLACE_NAME.
 */
package com.dordanor.Utilities;

import android.text.TextUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.util.LinkedList;
import java.util.List;

public class MetadataUtils {

    public static final String KEY_TITLE = "Title";
    public static final String KEY_YEAR = "Year";
    public static final String KEY_MONTH = "Month";
    public static final String KEY_DAY = "Day";
    public static final String KEY_TO_YEAR = "ToYear";
    public static final String KEY_TO_MONTH = "ToMonth";
    public static final String KEY_TO_DAY = "ToDay";
    public static final String KEY_PLACE = "Place";
    public static final String KEY_PLACE_NAME = "name";
    public static final String KEY_FRIENDS = "Friends";
    public static final String KEY_AUDIO_FILE = "AudioFile";
    public static final String KEY_AUDIO_LENGTH = "AudioLength";
    public static final String KEY_AUDIO_TIMESTAMP = "AudioTimestamp";

    private MetadataUtils() {}

    /**
     * Returns 0 when the key is absent, so an absent key and a stored 0 give the same result. A
     * value that is not an NSNumber throws ClassCastException.
     */
    public static int getInt(NSDictionary dic, String key) {
        if (dic.containsKey(key))
            return ((NSNumber)dic.get(key)).intValue();
        else
            return 0;
    }

    /**
     * Null when the key is absent. A value whose Java form is not a String throws
     * ClassCastException, and isEqual does not catch it.
     */
    private static String getString(NSDictionary dic, String key) {
        String value = null;
        if (dic.containsKey(key)) {
            value = (String) dic.get(key).toJavaObject();
        }
        return value;
    }

    /**
     * Reads the name from the nested Place dictionary. Any exception is swallowed and gives null,
     * for example when Place is not a dictionary or has no name entry.
     */
    public static String getLocation(NSDictionary dic) {
        String place = null;
        try {
            if (dic.containsKey(KEY_PLACE)) {
                place = (String) ((NSDictionary)dic.get(KEY_PLACE)).get(KEY_PLACE_NAME).toJavaObject();
            }
        } catch (Exception e) {
        }
        return place;
    }

    /**
     * Returns null when Friends is absent, but an empty list when it is present with no entries.
     * If an entry fails to cast or has no name, the exception is swallowed and the names gathered
     * so far are returned.
     */
    public static List<String> getPeople(NSDictionary dic) {
        List<String> people = null;
        try {
            if (dic.containsKey(KEY_FRIENDS)) {
                people = new LinkedList<>();
                NSArray array = (NSArray) dic.get(KEY_FRIENDS);
                int count = array == null ? 0 : array.count();
                for (int i = 0; i < count; i++) {
                    NSDictionary friend = (NSDictionary) array.objectAtIndex(i);
                    people.add((String) friend.get(KEY_PLACE_NAME).toJavaObject());
                }
            }
        } catch (Exception e) {
        }
        return people;
    }

    public static boolean isEqual(NSDictionary lhs, NSDictionary rhs) {
        // Two null dictionaries are identical
        if (lhs == null && rhs == null)
            return true;
        // If only one is null, they are not equal
        if (lhs == null || rhs == null)
            return false;

        // The &= chain does not short-circuit, so every field is read and compared even after an
        // earlier mismatch.
        boolean equal = true;
        equal &= compareString(getString(lhs, KEY_TITLE), getString(rhs, KEY_TITLE));
        equal &= compareNumber(lhs, rhs, KEY_YEAR);
        equal &= compareNumber(lhs, rhs, KEY_MONTH);
        equal &= compareNumber(lhs, rhs, KEY_DAY);
        equal &= compareNumber(lhs, rhs, KEY_TO_YEAR);
        equal &= compareNumber(lhs, rhs, KEY_TO_MONTH);
        equal &= compareNumber(lhs, rhs, KEY_TO_DAY);
        equal &= compareString(getLocation(lhs), getLocation(rhs));
        List<String> peopleL = getPeople(lhs);
        List<String> peopleR = getPeople(rhs);
        // A missing or empty left list matches a missing or empty right one. Otherwise the names
        // must match in the same order.
        if (peopleL == null || peopleL.size() == 0) {
            equal &= (peopleR == null || peopleR.size() == 0);
        } else {
            equal &= peopleL.equals(peopleR);
        }
        equal &= compareString(getString(lhs, KEY_AUDIO_FILE), getString(rhs, KEY_AUDIO_FILE));
        equal &= compareNumber(lhs, rhs, KEY_AUDIO_LENGTH);
        equal &= compareNumber(lhs, rhs, KEY_AUDIO_TIMESTAMP);
        return equal;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a missing title matches an empty one. A
     * non-empty value must match exactly, case included.
     */
    private static boolean compareString(String lhs, String rhs) {
        if (TextUtils.isEmpty(lhs)) {
            return  TextUtils.isEmpty(rhs);
        } else {
            return lhs.equals(rhs);
        }
    }

    /**
     * Goes through getInt, so a missing key and an explicit 0 compare equal. For example, no Year
     * on the left and Year = 0 on the right counts as a match.
     */
    private static boolean compareNumber(NSDictionary lhs, NSDictionary rhs, String key) {
        return getInt(lhs, key) == getInt(rhs, key);
    }
}
