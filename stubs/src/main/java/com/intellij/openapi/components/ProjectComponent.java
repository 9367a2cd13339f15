// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.components;

/** A component created for each project; the host calls these life-cycle methods. */
public interface ProjectComponent {

	/** The name of the component. */
	String getComponentName();

	/** Called after the component is created. */
	void initComponent();

	/** Called before the component is dropped. */
	void disposeComponent();

	/** Called when the project is opened. */
	void projectOpened();

	/** Called when the project is closed. */
	void projectClosed();
}
