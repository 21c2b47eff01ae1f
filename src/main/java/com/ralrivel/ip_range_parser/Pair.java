package com.ralrivel.ip_range_parser;

import java.math.BigInteger;

/**
 * Inner IP subrange
 *
 * @param low min value included
 * @param high max value included
 */
public record Pair(BigInteger low, BigInteger high) implements Comparable<Pair>{
    @Override
    public int compareTo(Pair o) {
        // Ordering is by start only, so a TreeSet keeps just the first range added for a given
        // start.
        return low.compareTo(o.low);
    }
}
