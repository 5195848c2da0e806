package com.zaldaza.fensaza.core.nodes;

/** Stand-in for the host program FensaZa: AndNode. */
public class AndNode {
}
