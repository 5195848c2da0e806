package com.zaldaza.lib.i18n;

import java.util.Objects;

/** Stand-in for the host program FensaZa: DictKey, a key into the text dictionary (Intl). */
public class DictKey {

    private final String fKey;

    public DictKey(String key) {
        fKey = Objects.requireNonNull(key, "key");
    }

    /** The key itself. */
    public String getKeyString() {
        return fKey;
    }

    /** The dictionary text for this key. */
    public String lookup() {
        return Intl.lookup(fKey);
    }

    @Override
    public String toString() {
        return fKey;
    }
}
