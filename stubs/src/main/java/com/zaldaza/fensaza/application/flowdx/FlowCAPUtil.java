package com.zaldaza.fensaza.application.flowdx;

/** Stand-in for the host program FensaZa: FlowCAPUtil. */
public class FlowCAPUtil {
}
