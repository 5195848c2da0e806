package com.zaldaza.fensaza.application.teditor;

import com.zaldaza.lib.xml.SElement;

/**
 * Stand-in for the host program FensaZa: the table editor of a workspace. It keeps its tables as
 * the workspace file holds them: Table elements (with a name) of TColumn elements (with a
 * parameterName).
 */
public class TEditor {

    private SElement element = new SElement("TableEditor");

    public SElement getElement() {
        return element;
    }

    public void setElement(SElement element) {
        this.element = element;
    }
}
