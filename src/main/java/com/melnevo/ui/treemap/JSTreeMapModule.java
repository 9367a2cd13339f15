package com.melnevo.ui.treemap;

import com.melnevo.jsbuild.module.FileBasedJavaScriptModuleBase;

/** JavaScript module which includes TreeMap JavaScript. */
public class JSTreeMapModule extends FileBasedJavaScriptModuleBase {

}
