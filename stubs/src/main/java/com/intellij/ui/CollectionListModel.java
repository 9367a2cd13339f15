// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/** A list model over a list of items. */
public class CollectionListModel<T> extends AbstractListModel<T> {

	private static final long serialVersionUID = 1L;

	private final List<T> items = new ArrayList<>();

	@Override
	public int getSize() {
		return items.size();
	}

	@Override
	public T getElementAt(int index) {
		return items.get(index);
	}

	/** Adds the item at the end. */
	public void add(T item) {
		items.add(item);
		fireIntervalAdded(this, items.size() - 1, items.size() - 1);
	}

	/** Removes the item. */
	public void remove(T item) {
		int index = items.indexOf(item);
		if (index >= 0) {
			items.remove(index);
			fireIntervalRemoved(this, index, index);
		}
	}

	/** Removes all items. */
	public void removeAll() {
		int size = items.size();
		items.clear();
		if (size > 0) {
			fireIntervalRemoved(this, 0, size - 1);
		}
	}

	/** Tells the listeners that the item changed. */
	public void contentsChanged(T item) {
		int index = items.indexOf(item);
		if (index >= 0) {
			fireContentsChanged(this, index, index);
		}
	}

	/** A copy of the items. */
	public List<T> getItems() {
		return new ArrayList<>(items);
	}
}
