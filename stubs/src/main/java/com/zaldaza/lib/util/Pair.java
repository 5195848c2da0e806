package com.zaldaza.lib.util;

/** Stand-in for the host program FensaZa: Pair. */
public class Pair {
}
