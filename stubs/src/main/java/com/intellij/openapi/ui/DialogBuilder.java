// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** Builds a simple modal dialog from panels. */
public class DialogBuilder {

	private String title;

	private JComponent northPanel;

	private JComponent centerPanel;

	private JComponent preferredFocusComponent;

	/** Sets the title. */
	public void setTitle(String title) {
		this.title = title;
	}

	/** Sets the panel above the center. */
	public DialogBuilder setNorthPanel(JComponent panel) {
		this.northPanel = panel;
		return this;
	}

	/** Sets the center panel. */
	public DialogBuilder setCenterPanel(JComponent panel) {
		this.centerPanel = panel;
		return this;
	}

	/** Sets the component focused when shown. */
	public void setPreferredFocusComponent(JComponent component) {
		this.preferredFocusComponent = component;
	}

	/** Adds the OK button; the stand-in dialog always has it. */
	public void addOkAction() {
	}

	/** Adds the Cancel button; the stand-in dialog always has it. */
	public void addCancelAction() {
	}

	/** Shows the dialog and returns its exit code. */
	public int show() {
		DialogWrapper dialog = new DialogWrapper(null, true) {
			{
				setTitle(title);
				init();
			}

			@Override
			protected JComponent createCenterPanel() {
				JPanel panel = new JPanel(new BorderLayout());
				if (northPanel != null) {
					panel.add(northPanel, BorderLayout.NORTH);
				}
				if (centerPanel != null) {
					panel.add(centerPanel, BorderLayout.CENTER);
				}
				return panel;
			}

			@Override
			public JComponent getPreferredFocusedComponent() {
				return preferredFocusComponent;
			}
		};
		dialog.show();
		return dialog.getExitCode();
	}
}
