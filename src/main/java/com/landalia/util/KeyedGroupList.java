/*
 * Groups values by a key taken from each value. The list keeps keys in first-seen order, and a map
 * holds each key's values in insertion order. Index methods go through the keys list, so
 * valuesAt(i) is the group of keyAt(i).
 */
package com.landalia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class KeyedGroupList<K, V> {
    private List<K> keys;
    private HashMap<K, List<V>> groups;
    private KeyExtractor<K, V> keyExtractor;

    public KeyedGroupList(KeyExtractor<K, V> keyExtractor) {
        this.keys = new ArrayList<K>();
        this.groups = new HashMap<K, List<V>>();
        this.keyExtractor = keyExtractor;
    }

    public K keyOf(V value) {
        return keyExtractor.extractKey(value);
    }

    /**
     * This reorders only the keys, so group indices change and each group's values keep their
     * order.
     */
    public void sortKeys(Comparator<K> comparator) {
        Collections.sort(keys, comparator);
    }

    public K keyAt(int index) {
        return keys.get(index);
    }

    public List<V> valuesAt(int index) {
        return groups.get(keyAt(index));
    }

    public V valueAt(int groupIndex, int valueIndex) {
        return valuesAt(groupIndex).get(valueIndex);
    }

    public int size() {
        return keys.size();
    }

    /**
     * For example, with a first-letter extractor, adding "apple", "avocado" and "banana" gives
     * keys [a, b] and valuesAt(0) = [apple, avocado]. A value whose key is not type K causes
     * ClassCastException.
     */
    public boolean add(Object value) {
        K key = keyOf((V) value);
        if (!groups.containsKey(key)) {
            List<V> newValues = new ArrayList<V>() ;
            newValues.add((V) value) ;
            keys.add(key) ;
            groups.put(key, newValues) ;
        } else {
            groups.get(key).add((V) value) ;
        }
        return false;
    }


    public int indexOfKey(K key) {
        return keys.indexOf(key);
    }
}
