package com.zaldaza.fensaza.core.nodes;

/** Stand-in for the host program FensaZa: StatisticNode. */
public class StatisticNode {
}
