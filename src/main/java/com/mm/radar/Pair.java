package com.mm.radar;

/**
 * Two mutable slots, filled one at a time.
 */
public class Pair<F, S> {
    public F first;
    public S second;
}
