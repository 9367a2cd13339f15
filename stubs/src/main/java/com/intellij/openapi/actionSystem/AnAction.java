// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

import java.awt.Component;
import java.awt.event.InputEvent;

import javax.swing.Icon;

import com.intellij.ide.DataManager;

/** An action with a template presentation; update() adjusts the presentation of an event before it runs. */
public abstract class AnAction {

	/** Marks actions whose update may run while a modal dialog is shown. */
	public interface TransparentUpdate {
	}

	private final Presentation templatePresentation = new Presentation();

	/** Creates an action without text. */
	public AnAction() {
	}

	/** Creates an action with the text. */
	public AnAction(String text) {
		this(text, null, null);
	}

	/** Creates an action with text, description and icon. */
	public AnAction(String text, String description, Icon icon) {
		templatePresentation.setText(text);
		templatePresentation.setDescription(description);
		templatePresentation.setIcon(icon);
	}

	/** The presentation that events start from. */
	public final Presentation getTemplatePresentation() {
		return templatePresentation;
	}

	/** Adjusts the event's presentation; does nothing by default. */
	public void update(AnActionEvent e) {
	}

	/** Performs the action. */
	public abstract void actionPerformed(AnActionEvent e);

	/** Copies the template presentation of the other action. */
	public final void copyFrom(AnAction sourceAction) {
		templatePresentation.copyFrom(sourceAction.templatePresentation);
	}

	/* package */ static void performFrom(AnAction action, Component source, InputEvent inputEvent, String place) {
		AnActionEvent event = AnActionEvent.createFromAnAction(action, inputEvent, place,
				DataManager.getInstance().getDataContext(source));
		action.update(event);
		if (event.getPresentation().isVisible() && event.getPresentation().isEnabled()) {
			action.actionPerformed(event);
		}
	}
}
