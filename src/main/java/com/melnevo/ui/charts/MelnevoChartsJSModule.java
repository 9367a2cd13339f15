package com.melnevo.ui.charts;

import com.melnevo.jsbuild.module.FileBasedJavaScriptModuleBase;

/** A JavaScript module containing library code for creating charts. */
public class MelnevoChartsJSModule extends FileBasedJavaScriptModuleBase {

}
