// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui.components;

import java.awt.Cursor;
import java.awt.Graphics;

import javax.swing.JList;

import com.intellij.util.ui.StatusText;

/** A list that paints a text when empty and shows a wait cursor while busy. */
public class JBList<E> extends JList<E> {

	private static final long serialVersionUID = 1L;

	private final StatusText emptyText = new StatusText(this);

	/** The text painted when the list is empty. */
	public StatusText getEmptyText() {
		return emptyText;
	}

	/** Sets the text painted when the list is empty. */
	public void setEmptyText(String text) {
		emptyText.setText(text);
	}

	/** Shows a wait cursor while busy. */
	public void setPaintBusy(boolean paintBusy) {
		setCursor(paintBusy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		String text = emptyText.getText();
		if (getModel().getSize() == 0 && text != null && !text.isEmpty()) {
			g.setColor(getForeground());
			g.drawString(text, 4, g.getFontMetrics().getAscent() + 4);
		}
	}
}
