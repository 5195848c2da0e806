package com.zaldaza.fensaza.core;

/** Stand-in for the host program FensaZa: NodeReference. */
public class NodeReference {
}
