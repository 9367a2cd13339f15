package com.melnevo.ui.option;

import com.melnevo.jsbuild.module.FileBasedJavaScriptModuleBase;

/** JavaScript module for the Melnevo options. */
public class MelnevoOptionsJSModule extends FileBasedJavaScriptModuleBase {
}
