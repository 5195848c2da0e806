package com.zaldaza.fensaza.application.plugin;

/** Stand-in for the host program FensaZa: PluginManager. */
public class PluginManager {
}
