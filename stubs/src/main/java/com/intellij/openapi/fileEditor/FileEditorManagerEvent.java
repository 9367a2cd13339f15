// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.fileEditor;

/** A change of the selected editor (the stand-in never sends one, as it has no editor tabs). */
public class FileEditorManagerEvent {
}
