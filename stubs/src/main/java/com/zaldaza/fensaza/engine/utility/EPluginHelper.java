package com.zaldaza.fensaza.engine.utility;

/** Stand-in for the host program FensaZa: EPluginHelper. */
public class EPluginHelper {
}
