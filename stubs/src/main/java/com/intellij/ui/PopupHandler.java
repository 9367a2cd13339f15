// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;

/** Shows a popup menu on the platform's popup trigger. */
public abstract class PopupHandler extends MouseAdapter {

	/** Shows the popup at the point of the component. */
	public abstract void invokePopup(Component component, int x, int y);

	@Override
	public void mousePressed(MouseEvent e) {
		showIfTrigger(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showIfTrigger(e);
	}

	private void showIfTrigger(MouseEvent e) {
		if (e.isPopupTrigger()) {
			invokePopup(e.getComponent(), e.getX(), e.getY());
			e.consume();
		}
	}

	/** Shows the registered group's actions as popup menu on the component. */
	public static PopupHandler installPopupHandler(JComponent component, String groupId, String place) {
		PopupHandler handler = new PopupHandler() {
			@Override
			public void invokePopup(Component invoker, int x, int y) {
				AnAction group = ActionManager.getInstance().getAction(groupId);
				if (group instanceof ActionGroup) {
					ActionManager.getInstance().createActionPopupMenu(place, (ActionGroup) group).getComponent()
							.show(invoker, x, y);
				}
			}
		};
		component.addMouseListener(handler);
		return handler;
	}
}
