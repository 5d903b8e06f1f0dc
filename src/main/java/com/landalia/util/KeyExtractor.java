/*
 * Maps a value to the key KeyedGroupList groups it under.
 */
package com.landalia.util;

public interface KeyExtractor<K, V> {
    K extractKey(V value);
}
