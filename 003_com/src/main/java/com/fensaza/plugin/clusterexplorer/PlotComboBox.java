/*
 * A combo box whose centered property swaps in a button cell that centres the shown item's text.
 * Turning the property off puts the earlier cell back.
 */
package com.fensaza.plugin.clusterexplorer;

import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

public class PlotComboBox<T> extends ComboBox<T> {
	protected static final String PLOT_COMBO_BOX = "plot-combo-box";
	protected static final String CENTERED = "centered";

	/**
	 * {@link BooleanProperty} to center the button cell text.
	 */
	private final BooleanProperty centered = new SimpleBooleanProperty(this, CENTERED, false) {

		// Captured when the property is created, which happens after the ComboBox constructor, and
		// restored when centering is switched off.
		private final ListCell<T> buttonCell = getButtonCell();

		@Override
		protected void invalidated() {
			// invalidated runs only when the value changes, so setting the same value again
			// installs nothing new.
			if (get()) {
				setButtonCell(new ListCell<T>() {
					@Override
					public void updateItem(T item, boolean empty) {
						super.updateItem(item, empty);
						if (Objects.nonNull(item)) {
							setText(item.toString());
							setAlignment(Pos.BASELINE_CENTER);
							Insets old = getPadding();
							// Left and right padding are zeroed so the text centres across the
							// full width, while the top and bottom padding are kept.
							Insets in = new Insets(old.getTop(), 0, old.getBottom(), 0);
							setPadding(in);
						} else {
							setText(null);
						}
					}
				});
			} else {
				setButtonCell(buttonCell);
			}
		}
	};

	public PlotComboBox() {
		super();
	}

	public PlotComboBox(ObservableList<T> items) {
		super(items);
		// Only this constructor adds the plot-combo-box style class.
		getStyleClass().add(PLOT_COMBO_BOX);
	}

	public BooleanProperty centeredProperty() {
		return centered;
	}

	public final boolean isCentered() {
		return centeredProperty().get();
	}

	public final void setCentered(boolean value) {
		centeredProperty().set(value);
	}

}
