/*
 * Builds small mutable HashMaps from key-value pairs; a repeated key keeps the later value.
 */
package kd.sdk.sihc.soehrr.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * @description Map初始化工具，允许null值
 */
public class MapInitHelper {

    public static <K, V> Map<K, V> ofMap(K k1, V v1) {
        // Capacity 4 holds two entries without resizing.
        Map<K, V> map = new HashMap<>(4);
        map.put(k1, v1);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2) {
        Map<K, V> map = ofMap(k1, v1);
        map.put(k2, v2);
        return map;
    }
}
