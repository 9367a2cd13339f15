// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.ToIntFunction;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** A modal dialog with OK and Cancel buttons; OK closes only when doValidate() finds nothing. */
public abstract class DialogWrapper {

	/** Exit code of OK. */
	public static final int OK_EXIT_CODE = 0;

	/** Exit code of Cancel. */
	public static final int CANCEL_EXIT_CODE = 1;

	/** Answers dialogs in the user's place when a host sets it (as IntelliJ's test dialogs do); null shows them. */
	private static volatile ToIntFunction<DialogWrapper> hostAnswer;

	private final Component parent;

	private final JPanel rootPanel = new JPanel(new BorderLayout());

	private final JLabel errorLabel = new JLabel();

	private final Action okAction = new AbstractAction("OK") {
		@Override
		public void actionPerformed(ActionEvent e) {
			ValidationInfo info = doValidate();
			if (info == null) {
				close(OK_EXIT_CODE);
			} else {
				setErrorText(info.message);
			}
		}
	};

	private final Action cancelAction = new AbstractAction("Cancel") {
		@Override
		public void actionPerformed(ActionEvent e) {
			close(CANCEL_EXIT_CODE);
		}
	};

	private String title;

	private int exitCode = CANCEL_EXIT_CODE;

	private JDialog dialog;

	/** Creates the dialog over the parent component (which may be null); it is always modal. */
	protected DialogWrapper(Component parent, boolean canBeParent) {
		this.parent = parent;
		errorLabel.setForeground(Color.RED);
	}

	/** Makes the center panel. */
	protected abstract JComponent createCenterPanel();

	/** The component to focus when shown, or null. */
	public JComponent getPreferredFocusedComponent() {
		return null;
	}

	/** Validates the input; null means valid. */
	protected ValidationInfo doValidate() {
		return null;
	}

	/** Builds the content; call at the end of the subclass constructor. */
	protected void init() {
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(new JButton(okAction));
		buttons.add(new JButton(cancelAction));
		JPanel south = new JPanel(new BorderLayout());
		south.add(errorLabel, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.EAST);
		rootPanel.add(createCenterPanel(), BorderLayout.CENTER);
		rootPanel.add(south, BorderLayout.SOUTH);
	}

	/** Sets the title. */
	public void setTitle(String title) {
		this.title = title;
	}

	/** Sets the text of the OK button. */
	protected void setOKButtonText(String text) {
		okAction.putValue(Action.NAME, text);
	}

	/** The OK action. */
	protected Action getOKAction() {
		return okAction;
	}

	/** Shows the error text under the content; null clears it. */
	protected void setErrorText(String text) {
		errorLabel.setText(text == null ? "" : text);
	}

	/** Lets the host answer every dialog instead of showing it: the answer gets the dialog and returns its exit code. */
	public static void setHostAnswer(ToIntFunction<DialogWrapper> answer) {
		hostAnswer = answer;
	}

	/** The panel holding the content and the buttons. */
	public JComponent getContentPanel() {
		return rootPanel;
	}

	/** Shows the dialog and waits until it is closed (or lets the host answer it). */
	public void show() {
		ToIntFunction<DialogWrapper> answer = hostAnswer;
		if (answer != null) {
			if (answer.applyAsInt(this) == OK_EXIT_CODE) {
				okAction.actionPerformed(null);
			} else {
				close(CANCEL_EXIT_CODE);
			}
			return;
		}
		Window owner = parent == null ? null
				: parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setContentPane(rootPanel);
		JComponent focused = getPreferredFocusedComponent();
		if (focused != null) {
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent e) {
					focused.requestFocusInWindow();
				}
			});
		}
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	private void close(int code) {
		exitCode = code;
		if (dialog != null) {
			dialog.dispose();
		}
	}

	/** The exit code: OK_EXIT_CODE or CANCEL_EXIT_CODE. */
	public int getExitCode() {
		return exitCode;
	}

	/** Whether the dialog was closed with OK. */
	public boolean isOK() {
		return exitCode == OK_EXIT_CODE;
	}
}
