/*
 * Holds the per-row state of a checkbox tree node: label, checked and highlighted flags, a
 * population-list index, tree depth and a list of selected parameter indexes. CheckBoxNodeRenderer
 * reads the text, the checked and highlighted flags and copyWithoutAdjust to choose how each row
 * is drawn.
 */
package com.fensaza.plugin.elastigate;

import java.util.ArrayList;
import java.util.List;

class CheckBoxNode {
    private String text;
    private Integer popListIdx;
    private boolean checked;
    private boolean highlighted;
    boolean hasCheckBox = true;
    private Integer treeLevel;

    public List<Integer> selectedParamIndexes;
    public boolean copyWithoutAdjust = false;


    CheckBoxNode(String text, boolean selected, int aPopListIdx, int aTreeLevel, boolean aCopyWithoutAdjust){
        this.text = text;
        this.popListIdx = aPopListIdx;
        checked = selected;
        this.treeLevel = aTreeLevel;
        this.selectedParamIndexes = new ArrayList<>();
        this.copyWithoutAdjust = aCopyWithoutAdjust;
        // New nodes start unhighlighted, so the renderer uses the checked or copyWithoutAdjust
        // colors until setHighlighted is called.
        this.highlighted = false;
    }

    public Integer getPopListIdx() {
        return popListIdx;
    }

    public void setPopListIdx(Integer popListIdx) {
        this.popListIdx = popListIdx;
    }

    public boolean isHasCheckBox() {
        return hasCheckBox;
    }

    public void setHasCheckBox(boolean hasCheckBox) {
        this.hasCheckBox = hasCheckBox;
    }

    public Integer getTreeLevel() {
        return treeLevel;
    }

    public void setTreeLevel(Integer treeLevel) {
        this.treeLevel = treeLevel;
    }

    boolean isChecked() {
        return checked;
    }

    void setChecked(boolean newValue) {
        checked = newValue;
    }

    String getText() {
        return text;
    }

    void setText(String newValue) {
        text = newValue;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public String toString() {
        return getClass().getName() + "[" + text + "/" + checked + "]";
    }

    public void setSelectedParamIndexes(ArrayList<Integer> aInArray){
        // Keeps the caller's list itself rather than a copy, so later edits to that list show up
        // here.
        this.selectedParamIndexes = aInArray;
    }

}
