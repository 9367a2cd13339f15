// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui.components;

import javax.swing.JTextField;

/** A text field. */
public class JBTextField extends JTextField {

	private static final long serialVersionUID = 1L;
}
