package com.zaldaza.fensaza.core.nodes;

/** Stand-in for the host program FensaZa: NotGateNode. */
public class NotGateNode {
}
