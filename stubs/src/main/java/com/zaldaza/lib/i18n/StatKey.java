package com.zaldaza.lib.i18n;

/** Stand-in for the host program FensaZa: StatKey, the kinds of statistic a statistic node computes. */
public enum StatKey {
    // Keys are saved by name() and restored with valueOf.
    COUNT,
    FREQ_OF_PARENT,
    FREQ_OF_GRANDPARENT,
    FREQ_OF_TOTAL,
    MEAN,
    GEOMETRIC_MEAN,
    MEDIAN,
    MODE,
    SD,
    CV,
    ROBUST_SD,
    ROBUST_CV,
    MIN,
    MAX,
    PERCENTILE
}
