/*
 * Wraps a Cluster in JavaFX properties so that its index, display id, label and per-parameter
 * numbers can be bound and observed. The constructor seeds every scalar field from the cluster.
 * The params, ratio and F-measure lists start empty, and callers fill them through the returned
 * live lists. Indexed getters read those lists by position.
 */
package com.fensaza.plugin.clusterexplorer;

import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ClusterItem {

    /**
     * Each ListProperty holds no list until the constructor installs an empty observable list.
     */
    private final ListProperty<Double> params = new SimpleListProperty<>();
    private final ListProperty<Double> ratio = new SimpleListProperty<>();
    private final ListProperty<Double> fmeasure = new SimpleListProperty<>();
    private final IntegerProperty index = new SimpleIntegerProperty();
    private final IntegerProperty id = new SimpleIntegerProperty();
    private final DoubleProperty value = new SimpleDoubleProperty();
    private final DoubleProperty raw = new SimpleDoubleProperty();
    private final BooleanProperty useLabel = new SimpleBooleanProperty();
    private final BooleanProperty highLighted = new SimpleBooleanProperty();
    private final StringProperty label = new SimpleStringProperty();
    private final StringProperty parent = new SimpleStringProperty();

    private final SimpleObjectProperty<Cluster> cluster = new SimpleObjectProperty<>();
    private final BooleanProperty available = new SimpleBooleanProperty();

    public boolean isAvailable() {
        return available.get();
    }

    public void setAvailable(boolean available) {
        this.available.set(available);
    }

    /**
     * For a cluster with index 4, index becomes 4, value becomes 4.0 and id becomes 5, so ids are
     * one-based. The label is the population name when usePopName is set and the cluster label
     * otherwise. The parent is set only when usePopName is set and the parent name is non-null;
     * otherwise it is null.
     */
    public ClusterItem(Cluster cluster) {
        this.cluster.set(cluster);
        this.ratio.set(FXCollections.observableArrayList());
        this.params.set(FXCollections.observableArrayList());
        this.fmeasure.set(FXCollections.observableArrayList());
        index.set(cluster.getIndex());
        available.set(true);
        highLighted.set(false);
        setValue(cluster.getIndex());
        setId(1 + cluster.getIndex());
        setUseLabel(cluster.isUsePopName());
        label.set(cluster.isUsePopName() ? cluster.getPopName() : cluster.getLabel());
        parent.set(cluster.isUsePopName() && Objects.nonNull(cluster.getParentName()) ? cluster.getParentName() : null);
    }

    /**
     * Reads the flag that the constructor sets to false.
     */
    public boolean isHighLighted() {
        return highLighted.get();
    }

    public IntegerProperty indexProperty() {
        return index;
    }

    public IntegerProperty idProperty() {
        return id;
    }

    public DoubleProperty valueProperty() {
        return value;
    }

    public DoubleProperty rawProperty() {
        return raw;
    }

    public StringProperty labelProperty() {
        return label;
    }

    public StringProperty parentProperty() {
        return parent;
    }

    public BooleanProperty useLabelProperty() {
        return useLabel;
    }

    /**
     * A positive index reads params at that position. Zero or a negative index returns the cluster
     * index instead. For example, with cluster index 4, getValue(0) gives 4.0, while getValue(2)
     * gives params.get(2).
     */
    public final double getValue(int index) {
        return index > 0 ? params.get().get(index) : this.index.get();
    }
    
    /**
     * Reads the list position directly, so an index outside the filled range throws the list's
     * IndexOutOfBoundsException, as do getFMeasure and getParam.
     */
    public final double getRatio(int index) {
        return ratio.get().get(index);
    }
    
    public final double getFMeasure(int index) {
        return fmeasure.get().get(index);
    }
    
    public final double getParam(int index) {
        return params.get().get(index);
    }

    /**
     * Writes the value property, which getValue(int) never reads: that method uses params or the
     * index.
     */
    public final void setValue(double value) {
        valueProperty().set(value);
    }

    public final double getRaw() {
        return rawProperty().get();
    }

    public final void setRaw(double value) {
        rawProperty().set(value);
    }

    public final int getIndex() {
        return indexProperty().get();
    }

    public final int getId() {
        return idProperty().get();
    }

    public final void setId(int id) {
        idProperty().set(id);
    }

    public final Cluster getCluster() {
        return cluster.get();
    }

    public final void setLabel(String text) {
        labelProperty().set(text);
    }

    public final String getLabel() {
        return labelProperty().get();
    }

    public final String getParent() {
        return parentProperty().get();
    }

    public final void setUseLabel(boolean state) {
        useLabelProperty().set(state);
    }

    public final boolean getUseLabel() {
        return useLabelProperty().get();
    }

	/**
	 * @return	The complete list of parameter expression values
	 */
	public ObservableList<Double> getParams() {
		// Returns the live observable list, not a copy, so additions made through it reach
		// listeners bound to paramsProperty.
		return paramsProperty().get();
	}

	public ListProperty<Double> paramsProperty() {
		return params;
	}

	/**
	 * @return	The complete list of ratio values
	 */
	public ObservableList<Double> getRatio() {
		// Returns the live ratio list, which getRatio(int) reads by position.
		return ratioProperty().get();
	}

	public ListProperty<Double> ratioProperty() {
		return ratio;
	}

	/**
	 * @return	The complete list of F-measure values
	 */
	public ObservableList<Double> getFmeasure() {
		// Returns the live F-measure list, which getFMeasure(int) reads by position.
		return fmeasureProperty().get();
	}

	public ListProperty<Double> fmeasureProperty() {
		return fmeasure;
	}
    
}
