// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/** How an action shows: text, description, icon, enabled and visible. */
public class Presentation {

	private String text;

	private String description;

	private Icon icon;

	private boolean enabled = true;

	private boolean visible = true;

	/** The text. */
	public String getText() {
		return text;
	}

	/** Sets the text. */
	public void setText(String text) {
		this.text = text;
	}

	/** The description. */
	public String getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** The icon. */
	public Icon getIcon() {
		return icon;
	}

	/** Sets the icon. */
	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	/** Whether the action is enabled. */
	public boolean isEnabled() {
		return enabled;
	}

	/** Sets whether the action is enabled. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Whether the action is visible. */
	public boolean isVisible() {
		return visible;
	}

	/** Sets whether the action is visible. */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Copies all values from the other presentation. */
	public void copyFrom(Presentation other) {
		text = other.text;
		description = other.description;
		icon = other.icon;
		enabled = other.enabled;
		visible = other.visible;
	}

	/** A copy of this presentation. */
	@Override
	public Presentation clone() {
		Presentation copy = new Presentation();
		copy.copyFrom(this);
		return copy;
	}
}
