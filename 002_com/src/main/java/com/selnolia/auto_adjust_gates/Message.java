/*
 * Holds one diagnostic entry as four string fields: the message text, a level, a category and a
 * reference. The level and category constants give fixed values that other code can compare
 * against with String.equals.
 */
package com.selnolia.auto_adjust_gates;

public class Message {
    public static final String LEVEL_WARNING = "warning";
    public static final String LEVEL_ERROR = "error";

    public static final String CATEGORY_GATE = "gate";
    public static final String CATEGORY_PLOT = "plot";
    public static final String CATEGORY_PARAM = "parameter";
    public static final String CATEGORY_FILE = "file";
    public static final String CATEGORY_TRANSFORMATION = "transformation";

    public String message;
    public String level;
    public String category;
    public String reference;

    public Message(String message, String level, String category, String reference) {
        this.message = message;
        this.level = level;
        this.category = category;
        this.reference = reference;
    }

    /**
     * Compares all four fields by String.equals, so two distinct objects with the same text count
     * as equal. The fields of this object must be non-null. This is not an override of equals, so
     * lists and sets still compare Message objects by identity.
     */
    public boolean isEqual(Message other) {
        return this.message.equals(other.message)
                && this.level.equals(other.level)
                && this.category.equals(other.category)
                && this.reference.equals(other.reference);
    }

    @Override
    public String toString() {
        // Renders each field in its own bracketed label, so a null field prints as "null".
        return "[Message: " + this.message + "], "
                + "[level: " + this.level + "], "
                + "[category: " + this.category + "], "
                + "[reference: " + this.reference + "]";
    }
}
