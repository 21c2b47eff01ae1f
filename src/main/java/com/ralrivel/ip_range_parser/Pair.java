package com.ralrivel.ip_range_parser;

import java.math.BigInteger;

/**
 * Inner IP subrange
 *
 * @param i1 min value included
 * @param i2 max value included
 */
public record Pair(BigInteger i1, BigInteger i2) implements Comparable<Pair>{
    @Override
    public int compareTo(Pair o) {
        // Ordering is by start only, so a TreeSet keeps just the first range added for a given
        // start.
        return i1.compareTo(o.i1);
    }
}
