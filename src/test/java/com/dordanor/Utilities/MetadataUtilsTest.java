/*
 * Checks MetadataUtils against plist dictionaries built in memory. isEqual treats empty or zero
 * fields as missing but counts a place as a real difference. getLocation reads the place's name.
 * getPeople reads friend names in order and stops at the first entry that has no name.
 */
package com.dordanor.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MetadataUtilsTest {

    /**
     * Builds the one-key dictionary that each friend entry needs, with the name stored under the
     * place-name key.
     */
    private static NSDictionary person(String name) {
        NSDictionary d = new NSDictionary();
        d.put(MetadataUtils.KEY_PLACE_NAME, name);
        return d;
    }

    @Test
    public void comparesPhotoDetailsByTheirRules() {
        NSDictionary a = new NSDictionary();
        a.put(MetadataUtils.KEY_TITLE, "");
        a.put(MetadataUtils.KEY_YEAR, 0);
        NSDictionary b = new NSDictionary();
        // an empty title equals a missing one, a 0 year equals a missing one, no people equals an empty list
        b.put(MetadataUtils.KEY_FRIENDS, new NSArray(0));
        assertTrue(MetadataUtils.isEqual(a, b));
        // Two nulls compare equal, while a null against any dictionary does not.
        assertTrue(MetadataUtils.isEqual(null, null));
        assertFalse(MetadataUtils.isEqual(a, null));

        NSDictionary place = new NSDictionary();
        place.put(MetadataUtils.KEY_PLACE_NAME, "Haifa");
        a.put(MetadataUtils.KEY_PLACE, place);
        assertFalse(MetadataUtils.isEqual(a, b));
        assertEquals("Haifa", MetadataUtils.getLocation(a));
    }

    @Test
    public void readsPeopleUntilABadEntry() {
        NSDictionary d = new NSDictionary();
        // With no friends key at all, getPeople returns null, not an empty list.
        assertNull(MetadataUtils.getPeople(d));
        NSArray people = new NSArray(person("Dana"), person("Noa"), new NSDictionary(), person("Eli"));
        d.put(MetadataUtils.KEY_FRIENDS, people);
        // The third entry has no name key, so reading stops there, and Eli after it is never
        // reached.
        assertEquals(Arrays.asList("Dana", "Noa"), MetadataUtils.getPeople(d));
        assertNull(MetadataUtils.getLocation(d));
    }
}
