package com.melnevo.ide.intellij.mappings.settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataListener;

/**
 * A combo-box model using strings as value. Based on a collection of strings and a selected one. The model casts the
 * selected value to a string that is equal to one of the given elements if possible.
 */
public class StringComboBoxModel implements ComboBoxModel<String> {
	/**
	 * Copied in the constructor, so later changes to the caller's collection are not seen.
	 */
	private List<String> elements;
	private String selectedElement;

	StringComboBoxModel(Collection<String> elements, String selectedElement) {
		this.elements = new ArrayList<>(elements);
		setSelectedItem(selectedElement);
	}

	@Override
	public Object getSelectedItem() {
		return selectedElement;
	}

	/**
	 * Stores the matching list instance rather than the argument, so the selection is always one
	 * of the elements or null. Non-strings and unknown values clear the selection.
	 */
	@Override
	public void setSelectedItem(Object newValue) {
		if (newValue instanceof String) {
			String newValueAsString = (String) newValue;
			for (String element : elements) {
				if (element.equals(newValueAsString)) {
					this.selectedElement = element;
					return;
				}
			}
		}
		this.selectedElement = null;
	}

	@Override
	public int getSize() {
		return elements.size();
	}

	@Override
	public String getElementAt(int index) {
		return elements.get(index);
	}

	/**
	 * Listeners are dropped and no events are fired, so a combo box shows only the elements given
	 * at construction.
	 */
	@Override
	public void addListDataListener(ListDataListener listDataListener) {
		//ignore
	}

	@Override
	public void removeListDataListener(ListDataListener listDataListener) {
		//ignore
	}
}
