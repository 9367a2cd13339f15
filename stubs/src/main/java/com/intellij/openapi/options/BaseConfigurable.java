// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.options;

/** Base class of settings pages. */
public abstract class BaseConfigurable implements Configurable {
}
