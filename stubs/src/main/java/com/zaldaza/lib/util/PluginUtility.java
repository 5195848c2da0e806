package com.zaldaza.lib.util;

/** Stand-in for the host program FensaZa: PluginUtility. */
public class PluginUtility {
}
