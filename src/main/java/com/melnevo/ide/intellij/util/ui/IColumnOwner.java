package com.melnevo.ide.intellij.util.ui;

import com.intellij.util.ui.ColumnInfo;

/**
 * Implemented by components of which their columns can be hidden or displayed.
 */
public interface IColumnOwner {

	/**
	 * Whether the given column is currently visible or not.
	 */
	public boolean isVisible(ColumnInfo columnInfo);

	/**
	 * Shows or hides the column.
	 */
	public void setVisible(ColumnInfo columnInfo, boolean isColumnVisible);
}
