package com.zaldaza.lib.application.engine;

import com.zaldaza.lib.xml.SElement;

/**
 * Stand-in for the host program FensaZa: a server plug-in that works on the workspace. The host
 * creates it, asks getServerUrl (which starts its session), then getElement, save, openWorkspace
 * and endSession.
 */
public interface FensaZaServerInterface {

    String getName();

    String getVersion();

    String getServerUrl();

    SElement getElement();

    boolean openWorkspace(SElement workspaceElement);

    void save(SElement workspaceElement);

    void endSession();
}
