package com.zaldaza.lib.i18n;

/** Stand-in for the host program FensaZa: TextPresentable, something with text to show a user. */
public interface TextPresentable {

    /** The text to show for this object. */
    String getPresentationString();
}
