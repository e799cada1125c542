package com.dordanor.Utilities;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dordanor.Content.Album;
import com.dordanor.Views.StyleGuide;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Format dates and album metadata
 */
public final class Formatter {

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own instance; the pattern is
     * reapplied on every use.
     */
    private static ThreadLocal<SimpleDateFormat> sDateFormatThreadLocal =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat();
                }
            };

    /**
     * Formats a date from the given date components
     * @param year a year number, can be 0 if the year is unknown
     * @param month a month number, can be 0 if the month is unknown
     * @param day a day number, can be 0 if the day is unknown
     * @param showNullIfEmpty when true, returns null instead of "Unknown year" if the date can't be formatted
     * @return a formatted date, or "Unknown year" (null if showNullIfEmpty is true) if all the
     *         components are 0 or the year or month needed for the format is missing
     */
    public static String formatDate(int year, int month, int day, boolean showNullIfEmpty) {
        String emptyDateText = showNullIfEmpty ? null : StringsLocalizer.Localize("Unknown year");
        // Values of 0 or below all mean unknown.
        if (year <= 0 && month <= 0 && day <= 0) {
            return emptyDateText;
        }

        Calendar calendar = Calendar.getInstance();
        // Clearing resets every field, so components not set below keep their defaults instead of
        // the current time.
        calendar.clear();

        if (year > 0) {
            calendar.set(Calendar.YEAR, year);
        }

        if (month > 0) {
            // Input months are 1-based while Calendar months are 0-based: month 3 becomes
            // Calendar.MARCH.
            calendar.set(Calendar.MONTH, month - 1);
        }

        if (day > 0) {
            calendar.set(Calendar.DAY_OF_MONTH, day);
        }

        // A full date uses the locale's long style, for example "July 4, 1985" in US English.
        if (year > 0 && month > 0 && day > 0) {
            return DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime());
        }

        SimpleDateFormat dateFormat = sDateFormatThreadLocal.get();
        // With year and month only, (1985, 7, 0) becomes "July, 1985" in English.
        if (year > 0 && month > 0) {
            dateFormat.applyLocalizedPattern("MMMM, yyyy");
        } else if (year > 0) {
            // A year with a day but no month cannot be shown; year alone prints as "1985".
            if (month > 0 || day > 0) {
                return emptyDateText;
            } else {
                dateFormat.applyLocalizedPattern("yyyy");
            }
        } else if (month > 0 && day > 0) {
            return emptyDateText;
        } else if (day > 0) {
            return emptyDateText;
        } else if (month > 0) {
            return emptyDateText;
        }

        // Reached only for year-and-month or year-only, since every other case has returned.
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Formats a date from the given date components
     * @param year a year number, can be 0 if the year is unknown
     * @param month a month number, can be 0 if the month is unknown
     * @param day a day number, can be 0 if the day is unknown
     * @return a formatted date, or "Unknown year" if it can't be formatted
     */
    public static String formatDate(int year, int month, int day) {
        return formatDate(year, month, day, false);
    }

    private static int getInt(NSDictionary jsonData, String key) {
        // A missing key yields 0, which the date formatters read as unknown; a non-number value
        // throws ClassCastException.
        if (jsonData.containsKey(key)) {
            return ((NSNumber)jsonData.get(key)).intValue();
        }
        return 0;
    }

    public static String formatDate(NSDictionary metadata) {
        int year = getInt(metadata, "Year");
        int month = getInt(metadata, "Month");
        int day = getInt(metadata, "Day");
        return formatDate(year, month, day);
    }

    public static String formatMetadataForPhoto(NSDictionary metadata, String defaultText) {
        // Returns null for null metadata, and also when no title, date, default text, place or
        // friends are present.
        if (metadata == null) return null;
        String title;
        if (metadata.containsKey("Title")) {
            title = (String) metadata.get("Title").toJavaObject();
        } else {
            title = null;
        }
        String additionalData = defaultText;
        // The date replaces defaultText only when Year is non-zero; an empty defaultText counts as
        // absent.
        if (getInt(metadata,"Year") != 0) {
            additionalData = formatDate(metadata);
        } else if (additionalData == null || additionalData.length() <= 0)  {
            additionalData = null;
        }
        if (metadata.containsKey("Place")) {
            String place = null;
            // The place is used only when Place is a dictionary with a non-empty name.
            if (metadata.get("Place") instanceof NSDictionary) {
                place = (String)((NSDictionary) metadata.get("Place")).get("name").toJavaObject();
            }
            if (!TextUtils.isEmpty(place)) {
                if (additionalData != null) {
                    additionalData = additionalData + ", " + place;
                } else {
                    additionalData = place;
                }
            }
        }
        if (metadata.containsKey("Friends")) {
            NSArray friends = (NSArray) metadata.get("Friends");
            String text = "";
            for (int i = 0; i < friends.count(); i++) {
                NSDictionary friend = (NSDictionary) friends.objectAtIndex(i);
                text = text + ", " + friend.get("name").toJavaObject();
            }
            // The loop prefixes every name with ", ", so the first separator is dropped here.
            if (text.startsWith(", ")) {
                text = text.substring(2);
            }
            if (text.length() > 0) {
                if (additionalData != null) {
                    additionalData = additionalData + "<br>" +
                            StringsLocalizer.localize("With") + " " + text;
                } else {
                    additionalData = StringsLocalizer.localize("With") + " " + text;
                }
            }
        }
        String photoInfo;
        if (title != null && additionalData != null) {
            // For title "Beach", Year 1990, place "Rome" and friends A and B this gives
            // "Beach<br>1990, Rome<br>With A, B".
            photoInfo = title + "<br>" + additionalData;
        } else if (title != null) {
            photoInfo = title;
        } else {
            photoInfo = additionalData;
        }
        return photoInfo;
    }

    /**
     * Formats album metadata for display
     * @param metadata The album metadata as stored in DB
     * @param numberOfPhotos The number of photos in the album
     * @param showPlace Whether to display the Place if exists in metadata
     * @param showFriends Whether to display the Friends if exists in metadata
     * @return formatted spannable text
     */
    public static Spannable formatMetadataForAlbum(NSDictionary metadata, int numberOfPhotos, boolean showPlace, boolean showFriends) {
        SpannableStringBuilder metaData = new SpannableStringBuilder();

        metaData.append(Formatter.formatDateRange(metadata));

        if (metadata.containsKey("Place") && showPlace) {
            try {
                metaData.append(" \u30fb " + ((NSDictionary) metadata.get("Place")).get("name"));
            } catch (Exception e) {
                // Ignore exception, don't show missing data
            }
        }

        // The separator before the count depends only on the flags, so it appears even when no
        // place was shown.
        if (showFriends || showPlace) {
            metaData.append(" \u30fb ");
        } else {
            metaData.append("\n");
        }

        // Zero and plural counts both use "%d photos".
        if (numberOfPhotos != 1) {
            metaData.append(StringsLocalizer.localize("%d photos", numberOfPhotos));
        } else {
            metaData.append(StringsLocalizer.localize("1 photo"));
        }

        //Friends
        List<String> friends = Album.getFriends(metadata);
        if (friends != null && friends.size()>0 && showFriends) {
            // Friends go on their own line, only when showFriends is set and the list is
            // non-empty.
            metaData.append("\n" + StringsLocalizer.localize("With") + " " + friends.get(0));
            for (int i=1; i<friends.size(); i++) {
                metaData.append(", " + friends.get(i));
            }
        }

        // One style is applied across the whole text.
        StyleGuide.Style.REGULAR.apply(metaData);

        return metaData;
    }

    public static String formatDateRange(int fromY, int fromM, int fromD, int toY, int toM, int toD) {
        int fromSortInt = Album.sortIntForDate(fromY, fromM, fromD);
        int toSortInt = Album.sortIntForDate(toY, toM, toD);

        String fromStr = formatDate(fromY, fromM, fromD, true);
        String toStr = formatDate(toY, toM, toD, true);

        // A range is shown only when both ends format and the start does not sort after the end;
        // otherwise the start alone, or "Unknown year". From 1980 to 1985 gives "1980 - 1985"; a
        // missing end gives "1980".
        if (fromStr == null || toStr == null || fromSortInt > toSortInt) {
            if (fromStr != null) {
                return fromStr;
            }
            return StringsLocalizer.Localize("Unknown year");
        }

        return fromStr + " - " + toStr;
    }

    /**
     * Formats a date range of from 1 up to 2 dates (when the 2nd date is present)
     */
    public static String formatDateRangeAndReturnNullIfEmpty(NSDictionary metadata) {
        if (metadata == null) return null;
        // A missing Year key yields null, while a Year of 0 yields "", so callers can tell absent
        // from unknown.
        if (!metadata.containsKey("Year")) {
            return null;
        }

        int year = getInt(metadata, "Year");
        if ( year == 0) return "";
        int month = getInt(metadata, "Month");
        int day = getInt(metadata, "Day");
        int toYear = getInt(metadata, "ToYear");
        int toMonth = getInt(metadata, "ToMonth");
        int toDay = getInt(metadata, "ToDay");

        return formatDateRange(year, month, day, toYear, toMonth, toDay);
    }

    /**
     * Same as formatDateRangeAndReturnNullIfEmpty but returns "Unknown Year" if empty
     */
    public static String formatDateRange(NSDictionary metadata) {
        String formattedDate = formatDateRangeAndReturnNullIfEmpty(metadata);
        // Both null and "" become "Unknown year", so this never returns null or empty.
        if (formattedDate == null || formattedDate.length() == 0) return StringsLocalizer.Localize("Unknown year");

        return formattedDate;

    }
}
