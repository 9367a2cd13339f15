// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui.table;

import java.awt.Cursor;

import javax.swing.JTable;

/** A table that shows a wait cursor while busy. */
public class JBTable extends JTable {

	private static final long serialVersionUID = 1L;

	/** Shows a wait cursor while busy. */
	public void setPaintBusy(boolean paintBusy) {
		setCursor(paintBusy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
	}
}
