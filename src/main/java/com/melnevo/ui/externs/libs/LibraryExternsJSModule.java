/*
 * Builds the third-party library externs by loading each JavaScript or Soy file listed in this
 * class's package and registering it as a Closure extern.
 */
package com.melnevo.ui.externs.libs;

import com.melnevo.jsbuild.module.EJavaScriptFileType;
import com.melnevo.jsbuild.module.JavaScriptModuleBase;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Module with 3rd party library externs.
 */
public class LibraryExternsJSModule extends JavaScriptModuleBase {
	/** {@inheritDoc} */
	protected void createJavaScriptFiles() throws SolmeRioException {
		for (String filename : listJavaScriptAndSoyInCurrentPackage()) {
			// The CLOSURE_EXTERN type keeps these files apart from the code files that modules add
			// as required code.
			addClosureJavaScript(prefixFilename(filename), EJavaScriptFileType.CLOSURE_EXTERN, loadScript(filename));
		}
	}
}
