/*
 * Non-modal dialog that lists the engine's clusters for multiple selection and returns the chosen
 * ones when the merge button is pressed. Selection changes in the list are pushed to the engine
 * for repainting. unpdateListState pulls the engine's selection back into the list with that push
 * switched off. Cancel yields an empty list.
 */
package com.fensaza.plugin.clusterexplorer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

public class MergeClusters extends Dialog<List<Cluster>> {

    final DisplayEngine displayEngine;
    ListView<String> listView;
    /**
     * This gates the selection listener. It is false while the list is changed from the engine
     * side, so those changes are not sent back.
     */
    private boolean updateEngine = true;

    public MergeClusters(DisplayEngine displayEngine) {
        this.displayEngine = displayEngine;
        initDialog();
    }
    
    private void initDialog() {

        initModality(Modality.NONE);
        listView = new ListView<>();
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Each item reads "label::popName, size"; the leading label is what the result converter
        // matches on.
        displayEngine.getClusters().forEach(cluster -> {
            StringBuilder sb = new StringBuilder(cluster.getLabel());
            sb.append("::").append(cluster.getPopName());
            sb.append(",").append(" ").append(cluster.getSize());
            listView.getItems().add(sb.toString());
        });

        setTitle("Cluster Selection");
        setContentText("Select 1 or more Clusters");
        VBox root = new VBox();
        root.getChildren().add(listView);
        getDialogPane().setContent(root);
        listView.setStyle("-fx-font-size: 12px;");


        String buttonString = "Merge Selected";
        ButtonType nodeButtonType = new ButtonType(buttonString, ButtonBar.ButtonData.OK_DONE);

        getDialogPane().getButtonTypes().addAll(nodeButtonType, ButtonType.CANCEL);
        getDialogPane().lookupButton(nodeButtonType).setStyle("-fx-font-size: 12px;");
        getDialogPane().lookupButton(ButtonType.CANCEL).setStyle("-fx-font-size: 12px;");

        final int[] first = {-1};
        // cluster.getIndex() is used as the list row, which holds only while each index equals the
        // cluster's position in getClusters(). Scrolling is skipped when the first selected index
        // is 0 or nothing is selected.
        displayEngine.getClusters().stream().filter(Cluster::isSelected).forEach(cluster -> {
            listView.getSelectionModel().select(cluster.getIndex());
            if (first[0] < 0) {
                first[0] = cluster.getIndex();
            }
        });
        if (first[0] > 0) {
            listView.scrollTo(first[0]);
        }

        // Every change repaints with the full set of selected row indices, not just the newly
        // selected item.
        listView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (updateEngine) {
                displayEngine.repaintSelectedClusters(
                        null,
                        listView.getSelectionModel().getSelectedIndices(),
                        true,
                        true
                );
            }
        });

        setResultConverter(dialogButton -> {
            final List<Cluster> list = new ArrayList<>();
            // Only the merge button's text starts with "Merge"; Cancel falls through to the empty
            // list.
            if (dialogButton.getText().startsWith("Merge")) {

                List<String> selected = listView.getSelectionModel().getSelectedItems();
                selected.forEach(name -> {
                    // A cluster matches when the item text starts with its label; findAny returns
                    // one cluster when several labels qualify.
                    final Optional<Cluster> c  = displayEngine.getClusters()
                            .stream()
                            .filter(cluster -> name.startsWith(cluster.getLabel()))
                            .findAny();
                    c.ifPresent(list::add);
                });
            }
            return list;
        });
    }

    /**
     * Clears and rebuilds the selection from clusters flagged as selected. updateEngine stays
     * false through the rebuild, so clearSelection and select trigger no repaints.
     */
    public void unpdateListState() {
        final int[] first = {-1};
        updateEngine = false;
        listView.getSelectionModel().clearSelection();
        displayEngine.getClusters().stream().filter(Cluster::isSelected).forEach(cluster -> {
            listView.getSelectionModel().select(cluster.getIndex());
            if (first[0] < 0) {
                first[0] = cluster.getIndex();
            }
        });
        if (first[0] > 0) {
            listView.scrollTo(first[0]);
        }

        updateEngine = true;
    }
}
