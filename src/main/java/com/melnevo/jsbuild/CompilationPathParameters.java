package com.melnevo.jsbuild;

import java.io.File;

/**
 * The folders used by the JavaScript build: where the JavaScript sources and the generated
 * JavaScript files lie (each module reads the folder of its Java package below them), the
 * resources folder of the UI bundle and the output folder, which holds the compiled scripts and
 * the compilation reports.
 */
public class CompilationPathParameters {

	/** Name of the folder below the output folder that holds the compilation reports. */
	private static final String REPORT_FOLDER_NAME = "reports";

	/** Root folder of the JavaScript (and Soy) sources. */
	private final File sourceFolder;

	/** Root folder of the generated JavaScript files. */
	private final File generatedFolder;

	/** The resources folder of the UI bundle. */
	private final File resourcesDir;

	/** The folder the compiled scripts and reports are written to. */
	private final File outputFolder;

	/** Constructor. */
	public CompilationPathParameters(File sourceFolder, File generatedFolder, File resourcesDir, File outputFolder) {
		this.sourceFolder = sourceFolder;
		this.generatedFolder = generatedFolder;
		this.resourcesDir = resourcesDir;
		this.outputFolder = outputFolder;
	}

	/** Returns the root folder of the JavaScript (and Soy) sources. */
	public File getSourceFolder() {
		return sourceFolder;
	}

	/** Returns the root folder of the generated JavaScript files. */
	public File getGeneratedFolder() {
		return generatedFolder;
	}

	/** Returns the resources folder of the UI bundle. */
	public File getResourcesDir() {
		return resourcesDir;
	}

	/** Returns the folder the compiled scripts are written to. */
	public File getOutputFolder() {
		return outputFolder;
	}

	/** Returns the folder the compilation reports are written to (below the output folder). */
	public File getReportFolder() {
		return new File(outputFolder, REPORT_FOLDER_NAME);
	}
}
