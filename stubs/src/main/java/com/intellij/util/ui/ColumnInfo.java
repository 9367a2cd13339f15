// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.util.ui;

import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** A table column: name, value of an item, renderer, comparator and width hints. */
public abstract class ColumnInfo<Item, Aspect> {

	private final String name;

	/** Creates the column. */
	protected ColumnInfo(String name) {
		this.name = name;
	}

	/** The column name. */
	public String getName() {
		return name;
	}

	/** The value shown for the item. */
	public abstract Aspect valueOf(Item item);

	/** The class of the values. */
	public Class<?> getColumnClass() {
		return String.class;
	}

	/** The renderer for the item, or null for the table's default. */
	public TableCellRenderer getRenderer(Item item) {
		return null;
	}

	/** The comparator of items, or null if not sortable. */
	public Comparator<Item> getComparator() {
		return null;
	}

	/** Whether the column sorts: it has a comparator. */
	public final boolean isSortable() {
		return getComparator() != null;
	}

	/** A value whose width the column should fit, or null. */
	public String getPreferredStringValue() {
		return null;
	}

	/** A fixed width, or a negative number for none. */
	public int getWidth(JTable table) {
		return -1;
	}

	/** Width added to that of the preferred value. */
	public int getAdditionalWidth() {
		return 0;
	}
}
