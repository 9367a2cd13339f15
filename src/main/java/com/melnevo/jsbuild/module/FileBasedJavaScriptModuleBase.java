package com.melnevo.jsbuild.module;

import java.io.File;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * A module whose files are the JavaScript and Soy files in the source folder of its package
 * (Soy templates compiled to JavaScript) and the JavaScript files in the generated folder of its
 * package. They are compiled into the scripts that require them.
 */
public abstract class FileBasedJavaScriptModuleBase extends JavaScriptModuleBase {

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		for (String filename : listJavaScriptAndSoyInCurrentPackage()) {
			addClosureJavaScript(prefixFilename(filename), EJavaScriptFileType.CODE, loadScript(filename));
		}

		File generatedFolder = getGeneratedPackageFolder();
		for (String filename : listFiles(generatedFolder, ".js")) {
			addClosureJavaScript(prefixGeneratedFilename(filename), EJavaScriptFileType.CODE,
					readFile(new File(generatedFolder, filename)));
		}
	}
}
