/*
 * One instance, made at class load, shares a single formatter and IconUtil.
 */
package com.zaldaza.lib.application;

import com.zaldaza.lib.gui.IconUtil;
import com.zaldaza.lib.gui.numberfields.FJNumberFormatter;
import com.zaldaza.lib.gui.numberfields.IntlFormatter;

/** Stand-in for the host program FensaZa: the application's shared number formatter and icons. */
public class SApplication {

    private static final SApplication INSTANCE = new SApplication();
    private final FJNumberFormatter formatter = new IntlFormatter(2);
    private final IconUtil iconUtil = new IconUtil();

    public static SApplication getInstance() {
        return INSTANCE;
    }

    public FJNumberFormatter getFormatter() {
        return formatter;
    }

    public IconUtil getIconUtil() {
        return iconUtil;
    }
}
