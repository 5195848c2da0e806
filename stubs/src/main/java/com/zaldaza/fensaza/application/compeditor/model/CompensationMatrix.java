package com.zaldaza.fensaza.application.compeditor.model;

import com.zaldaza.lib.xml.SElement;

/**
 * Stand-in for the host program FensaZa: a compensation matrix of a workspace, kept as the
 * workspace file holds it.
 */
public class CompensationMatrix {

    private final SElement element;

    public CompensationMatrix(SElement element) {
        this.element = element;
    }

    public String getID() {
        return element.getString("id");
    }

    public String getName() {
        return element.getString("name");
    }

    public SElement getElement() {
        return element;
    }
}
