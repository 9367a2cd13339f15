// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

import java.awt.event.InputEvent;

import com.intellij.openapi.project.Project;

/** The context an action is updated or performed in. */
public class AnActionEvent {

	private final InputEvent inputEvent;

	private final DataContext dataContext;

	private final String place;

	private final Presentation presentation;

	private final ActionManager actionManager;

	private final int modifiers;

	/** Creates an event. */
	public AnActionEvent(InputEvent inputEvent, DataContext dataContext, String place, Presentation presentation,
			ActionManager actionManager, int modifiers) {
		this.inputEvent = inputEvent;
		this.dataContext = dataContext;
		this.place = place;
		this.presentation = presentation;
		this.actionManager = actionManager;
		this.modifiers = modifiers;
	}

	/** Creates an event for the action with a copy of its template presentation. */
	public static AnActionEvent createFromAnAction(AnAction action, InputEvent event, String place,
			DataContext dataContext) {
		// Takes getModifiersEx() masks; the platform's event takes InputEvent.getModifiers(),
		// whose bit values differ.
		int modifiers = event == null ? 0 : event.getModifiersEx();
		return new AnActionEvent(event, dataContext, place, action.getTemplatePresentation().clone(),
				ActionManager.getInstance(), modifiers);
	}

	/** The input event, or null. */
	public InputEvent getInputEvent() {
		return inputEvent;
	}

	/** The data context. */
	public DataContext getDataContext() {
		return dataContext;
	}

	/** The value of the key in the data context. */
	public <T> T getData(DataKey<T> key) {
		return key.getData(dataContext);
	}

	/** The project of the data context, or null. */
	public Project getProject() {
		return CommonDataKeys.PROJECT.getData(dataContext);
	}

	/** The place the action is invoked from. */
	public String getPlace() {
		return place;
	}

	/** The presentation for this event. */
	public Presentation getPresentation() {
		return presentation;
	}

	/** The action manager. */
	public ActionManager getActionManager() {
		return actionManager;
	}

	/** The modifier keys held. */
	public int getModifiers() {
		return modifiers;
	}
}
