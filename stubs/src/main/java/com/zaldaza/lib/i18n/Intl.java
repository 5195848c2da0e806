package com.zaldaza.lib.i18n;

/** Stand-in for the host program FensaZa: Intl, the text dictionary (no translations: keys stand for themselves). */
public final class Intl {

    private Intl() {
    }

    /** The text for the key: here the key itself. */
    public static String lookup(String key) {
        return key;
    }
}
