/*
 * Plain JUnit, run without Robolectric. It checks how PinyinComparator orders Latin and Chinese
 * text, and how KeyedGroupList groups values under a key taken from each value. Groups keep the
 * order in which they were added until sortKeys reorders them with a comparator.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landalia.util.KeyExtractor;
import com.landalia.util.KeyedGroupList;
import com.landalia.util.PinyinComparator;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules of the country list's ordering and grouping.
 */
public class CountryListRulesTest {

    @Test
    @SuppressWarnings("unchecked")
    public void chineseTextSortsByPinyinAndEqualReadingsDoNotDecide() {
        List<String> names = new ArrayList<String>(Arrays.asList("张", "王", "李", "B", "A"));
        Collections.sort(names, new PinyinComparator());
        // Latin letters sort first. The Chinese names follow by their readings: li, wang, zhang.
        assertEquals(Arrays.asList("A", "B", "李", "王", "张"), names);
        // 李 and 理 are both "li3": the next character decides
        assertTrue(new PinyinComparator().compare("李b", "理a") > 0);
        // a text that is the start of another comes first
        assertTrue(new PinyinComparator().compare("王", "王五") < 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void valuesGroupUnderTheirKeyInTheOrderAdded() {
        KeyedGroupList<String, String> groups = new KeyedGroupList<String, String>(new KeyExtractor<String, String>() {
            @Override
            public String extractKey(String value) {
                // The key is the first letter, so Chile and China share C, and Austria and Albania
                // share A.
                return value.substring(0, 1);
            }
        });
        for (String country : Arrays.asList("Chile", "Austria", "China", "Albania")) {
            groups.add(country);
        }
        // Before sorting, C is first because Chile was added first.
        assertEquals(Arrays.asList("C", "A"), Arrays.asList(groups.keyAt(0), groups.keyAt(1)));
        groups.sortKeys(new PinyinComparator());
        assertEquals(0, groups.indexOfKey("A"));
        // Sorting the keys leaves the values inside a group in the order added, so Austria stays
        // before Albania.
        assertEquals(Arrays.asList("Austria", "Albania"), groups.valuesAt(0));
        assertEquals("China", groups.valueAt(1, 1));
        // A key with no group gives -1.
        assertEquals(-1, groups.indexOfKey("B"));
    }
}
