// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import com.intellij.ide.DataManager;

/** A popup menu of a group's actions; before it shows, each action is updated in the invoker's data context. */
public class ActionPopupMenu {

	private final String place;

	private final JPopupMenu component = new JPopupMenu();

	private final Map<JMenuItem, AnAction> items = new LinkedHashMap<>();

	/* package */ ActionPopupMenu(String place, ActionGroup group) {
		this.place = place;
		// Items are built once here, so actions a group gains later never appear in this stub,
		// unlike the IntelliJ platform, which refills a popup from its groups each time it is
		// shown.
		addItems(component, group);
		component.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				updateItems();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	/** The popup menu. */
	public JPopupMenu getComponent() {
		return component;
	}

	private void addItems(Component menu, ActionGroup group) {
		for (AnAction action : group.getChildren(null)) {
			if (action instanceof Separator) {
				addTo(menu, null);
			} else if (action instanceof ActionGroup && ((ActionGroup) action).isPopup()) {
				JMenu subMenu = new JMenu(action.getTemplatePresentation().getText());
				addItems(subMenu, (ActionGroup) action);
				addTo(menu, subMenu);
			} else if (action instanceof ActionGroup) {
				addItems(menu, (ActionGroup) action);
			} else {
				JMenuItem item = new JMenuItem(action.getTemplatePresentation().getText(),
						action.getTemplatePresentation().getIcon());
				item.addActionListener(e -> AnAction.performFrom(action, component.getInvoker(), null, place));
				items.put(item, action);
				addTo(menu, item);
			}
		}
	}

	private static void addTo(Component menu, JMenuItem item) {
		if (menu instanceof JMenu) {
			if (item == null) {
				((JMenu) menu).addSeparator();
			} else {
				((JMenu) menu).add(item);
			}
		} else if (item == null) {
			((JPopupMenu) menu).addSeparator();
		} else {
			((JPopupMenu) menu).add(item);
		}
	}

	/**
	 * Only leaf items are updated; sub-groups are not, so a sub-menu keeps its template text and
	 * stays visible.
	 */
	private void updateItems() {
		items.forEach((item, action) -> {
			AnActionEvent event = AnActionEvent.createFromAnAction(action, null, place,
					DataManager.getInstance().getDataContext(component.getInvoker()));
			action.update(event);
			Presentation presentation = event.getPresentation();
			item.setText(presentation.getText());
			item.setVisible(presentation.isVisible());
			item.setEnabled(presentation.isEnabled());
		});
	}
}
