package com.zaldaza.lib.fjml.types;

/** Stand-in for the host program FensaZa: the kinds of graph the host draws. */
public enum DisplayType {
    Histogram, Pseudocolor, Dot, Contour
}
