package com.zaldaza.lib.core;

import com.zaldaza.lib.application.engine.FensaZaServerInterface;

/** Stand-in for the host program FensaZa: a plug-in that works on a whole workspace. */
public interface WorkspacePluginInterface extends FensaZaServerInterface {
}
