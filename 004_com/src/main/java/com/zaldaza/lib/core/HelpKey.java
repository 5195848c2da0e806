/*
 * Wraps a dictionary key so it can act as an action command and as display text, and pairs it with
 * a help URI fragment. The fragment comes from the constructor or, when that is null, from a
 * translation lookup of the key string plus ".url". getHelpURI parses the fragment on first use
 * and caches the result.
 */
package com.zaldaza.lib.core;

import com.zaldaza.lib.gui.actions.ActionCommand;
import com.zaldaza.lib.i18n.DictKey;
import com.zaldaza.lib.i18n.Intl;
import com.zaldaza.lib.i18n.TextPresentable;

import java.net.URI;
import java.net.URISyntaxException;

import org.pushingpixels.flamingo.api.common.icon.ResizableIcon;

public class HelpKey implements ActionCommand, TextPresentable {
    private DictKey fKey;
    private String fUriFrag;

    public HelpKey(ActionCommand cmd) {
        this(cmd.getActionCommand());
    }

    public HelpKey(String inString) {
        this(inString, null);
    }

    public HelpKey(String inString, String uriFrag) {
        fKey = new DictKey(inString);
        fUriFrag = uriFrag;
        if (fUriFrag == null) {
            fUriFrag = Intl.lookup(inString + ".url");
        }
    }

    public String getPresentationString() {
        return fKey.lookup();
    }

    private URI uri;

    /**
     * A fragment that fails to parse is printed to standard error and null is returned; uri stays
     * null, so every later call tries to parse it again.
     */
    public URI getHelpURI() {
        if (uri == null) {
            try {
                uri = new URI(fUriFrag);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    @Override
    public String getActionCommand() {
        return fKey.getKeyString();
    }

    public ResizableIcon getResizableIcon() {
        return null;
    }

    public boolean match(String cmd) {
        return fKey.toString().equals(cmd);
    }
}
