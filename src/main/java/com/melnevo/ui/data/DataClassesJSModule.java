package com.melnevo.ui.data;

import com.melnevo.jsbuild.module.FileBasedJavaScriptModuleBase;

/**
 * JavaScript module for the data classes for the Melnevo UI.
 */
public class DataClassesJSModule extends FileBasedJavaScriptModuleBase {

}
