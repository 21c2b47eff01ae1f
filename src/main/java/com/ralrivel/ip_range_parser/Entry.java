package com.ralrivel.ip_range_parser;

import java.util.SortedSet;

/**
 * DB entry
 *
 * @param name name of the entry
 * @param ranges IP ranges of the entry
 */
public record Entry (String name, SortedSet<Pair> ranges) {
}
