package com.zaldaza.fensaza.application.plugin;

/** Stand-in for the host program FensaZa: its plug-in manager (the parts only make one). */
public class PluginManager {
}
