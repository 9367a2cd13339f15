// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/** A toolbar with a button for each action of a group (inline sub-groups flattened). */
public class ActionToolbar {

	private final String place;

	private final ActionGroup group;

	private final boolean horizontal;

	private JPanel component;

	/* package */ ActionToolbar(String place, ActionGroup group, boolean horizontal) {
		this.place = place;
		this.group = group;
		this.horizontal = horizontal;
	}

	/** The toolbar component, made on first use. */
	public synchronized JComponent getComponent() {
		if (component == null) {
			component = new JPanel();
			component.setLayout(new BoxLayout(component, horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
			addButtons(group);
		}
		return component;
	}

	private void addButtons(ActionGroup actionGroup) {
		// The toolbar is built once and never updated; the platform's toolbar re-reads children
		// and refreshes presentations.
		for (AnAction action : actionGroup.getChildren(null)) {
			if (action instanceof Separator) {
				component.add(new JSeparator(horizontal ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL));
			} else if (action instanceof ActionGroup && !((ActionGroup) action).isPopup()) {
				addButtons((ActionGroup) action);
			} else {
				Presentation presentation = action.getTemplatePresentation();
				JButton button = presentation.getIcon() == null ? new JButton(presentation.getText())
						: new JButton(presentation.getIcon());
				button.setToolTipText(presentation.getText());
				button.addActionListener(e -> AnAction.performFrom(action, button, null, place));
				component.add(button);
			}
		}
	}
}
