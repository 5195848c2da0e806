package com.zaldaza.lib.util;

/** Stand-in for the host program FensaZa: its plug-in utilities (the parts only make one). */
public class PluginUtility {
}
