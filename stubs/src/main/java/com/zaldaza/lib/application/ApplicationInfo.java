package com.zaldaza.lib.application;

/** Stand-in for the host program FensaZa: the running application. */
public class ApplicationInfo {

    private ApplicationInfo() {
    }

    public static SApplication getApplication() {
        return SApplication.getInstance();
    }
}
