package net.zenviren.common.util;

import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * Stand-in for the maker's LinkedIgnoreCaseMap, which can't be had: a map in insertion order whose
 * String keys ignore case.
 */
public class LinkedIgnoreCaseMap<V> extends LinkedCaseInsensitiveMap<V> {
}
