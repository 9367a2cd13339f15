// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/** A tree cell renderer made of text fragments with their own attributes (shown as HTML). */
public abstract class ColoredTreeCellRenderer extends JLabel implements TreeCellRenderer {

	private static final long serialVersionUID = 1L;

	private final StringBuilder html = new StringBuilder();

	@Override
	public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		clear();
		setIcon(null);
		setToolTipText(null);
		customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
		return this;
	}

	/** Fills the renderer for the value with append, setIcon and setToolTipText. */
	public abstract void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus);

	/** Removes all fragments. */
	public void clear() {
		html.setLength(0);
		setText("");
	}

	/** Appends a regular fragment. */
	public void append(String fragment) {
		append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
	}

	/** Appends a fragment with the attributes. */
	public void append(String fragment, SimpleTextAttributes attributes) {
		String text = fragment.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace(" ", "&nbsp;");
		int style = attributes.getStyle();
		if ((style & SimpleTextAttributes.STYLE_BOLD) != 0) {
			text = "<b>" + text + "</b>";
		}
		if ((style & SimpleTextAttributes.STYLE_STRIKEOUT) != 0) {
			text = "<s>" + text + "</s>";
		}
		if ((style & SimpleTextAttributes.STYLE_WAVED) != 0) {
			text = "<u>" + text + "</u>";
		}
		if (attributes.getFgColor() != null) {
			text = String.format("<font color='#%06x'>%s</font>", attributes.getFgColor().getRGB() & 0xFFFFFF, text);
		}
		html.append(text);
		setText("<html>" + html + "</html>");
	}
}
