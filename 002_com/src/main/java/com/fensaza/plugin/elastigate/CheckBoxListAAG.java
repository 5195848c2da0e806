/*
 * Builds one JCheckBox per given name and tracks the selection by row position, so row i always
 * pairs listNames.get(i) with listIDs.get(i). Every method uses the order of cbList;
 * getSelectedNames and getSelectedIDs both derive from getSelectedIndexes, and setSelectedIndexes
 * clears all rows through setAll before checking the requested ones. Swing sends no action event
 * for setSelected, so changes made here do not reach the listeners attached by
 * addActionListenersToItems.
 */
package com.fensaza.plugin.elastigate;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

class CheckBoxListAAG {
    public List<String> listNames;
    public List<String> listIDs;
    public JPanel cbListPanel;
    public List<JCheckBox> cbList;
    public Box cbListBox;

    // A class to handle a list of checkboxes
    public CheckBoxListAAG(List<String> aNames, List<String> aIDs, Boolean aInitChecked){
        listNames = aNames;
        listIDs = aIDs;
        cbListPanel = new JPanel();
        cbListPanel.setMinimumSize(new Dimension(1, 16));
        // The grid always has at least four rows, so two names leave the bottom two cells empty
        // and an empty list still gives four blank rows.
        cbListPanel.setLayout(new GridLayout(Math.max(aNames.size(), 4), 1));
        cbListBox = Box.createVerticalBox();
        cbList = new ArrayList<>();

        for (int i=0; i<aNames.size(); i++){
            JCheckBox curItem = new JCheckBox(aNames.get(i));
            // aInitChecked is unboxed here, so a null value throws NullPointerException as soon as
            // there is one name.
            curItem.setSelected(aInitChecked);
            cbListPanel.add(curItem);
            cbList.add(curItem);
            cbListBox.add(curItem);
        }
    }




    // Gets the currently-checked rows
    public List<Integer> getSelectedIndexes(){
        List<Integer> result = new ArrayList();
        for (int i=0; i<cbList.size(); i++){
            if (cbList.get(i).isSelected()){
                result.add(i);
            }
        }
        return result;
    }


    // Gets the number of checked rows.
    public int getNumSelected(){
        int result = 0;
        for (int i=0; i<cbList.size(); i++){
            if (cbList.get(i).isSelected()){
                result = result + 1;
            }
        }
        return result;
    }

    // Checks or unchecks all rows
    public void setAll(Boolean aSelected){
        for (int i=0; i<cbList.size(); i++){
            // Only boxes whose state differs are touched, so rows that already match see no
            // change.
            if (cbList.get(i).isSelected() != aSelected) {
                cbList.get(i).setSelected(aSelected);
            }
        }
    }

    // Sets the selected rows given some array of indexes.
    public void setSelectedIndexes(List<Integer> aIdxList){
        // Clearing first makes the result exactly the listed rows; duplicate indexes are harmless,
        // but an index outside cbList throws after the rows are already cleared.
        setAll(false);
        for (int i=0; i<aIdxList.size(); i++){
            cbList.get(aIdxList.get(i)).setSelected(true);
            cbList.get(aIdxList.get(i)).repaint();
        }
    }

    // Applies an action listener to all checkboxes
    public void addActionListenersToItems(ActionListener aMethod){
        for (int i=0; i<cbList.size(); i++){
            cbList.get(i).addActionListener(aMethod);
        }
    }

    // gets names of selected items
    public String[] getSelectedNames(){
        List<Integer> selectedIdxs = getSelectedIndexes();
        String[] result = new String[selectedIdxs.size()];
        for (int i=0; i<selectedIdxs.size(); i++){
            // Relies on aNames and aIDs being parallel and at least as long as cbList; e.g. rows 0
            // and 2 checked give {listNames.get(0), listNames.get(2)}.
            result[i] = listNames.get(selectedIdxs.get(i));
        }
        return result;
    }

    // gets IDs of selected items
    public String[] getSelectedIDs(){
        List<Integer> selectedIdxs = getSelectedIndexes();
        String[] result = new String[selectedIdxs.size()];
        for (int i=0; i<selectedIdxs.size(); i++){
            result[i] = listIDs.get(selectedIdxs.get(i));
        }
        return result;
    }





}
