// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

/** Language data keys (the plug-in uses only the inherited ones). */
public class LangDataKeys extends PlatformDataKeys {

	private LangDataKeys() {
	}
}
