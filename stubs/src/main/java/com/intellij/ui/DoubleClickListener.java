// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Reacts to double clicks of the left button on a component. */
public abstract class DoubleClickListener extends MouseAdapter {

	/** Handles a double click; returns whether it was handled (the event is then consumed). */
	protected abstract boolean onDoubleClick(MouseEvent event);

	/** Listens on the component. */
	public void installOn(Component component) {
		component.addMouseListener(this);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && onDoubleClick(e)) {
			e.consume();
		}
	}
}
