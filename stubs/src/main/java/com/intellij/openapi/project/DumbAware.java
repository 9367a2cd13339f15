// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.project;

/** Marks actions and components that work while indexes are being built. */
public interface DumbAware {
}
