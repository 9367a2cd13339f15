package com.melnevo.jsbuild.compiler;

import java.nio.charset.StandardCharsets;

/** A compiled script with its source map, as served to the browser. */
public class PreCompiledJavaScript {

	/** The name of the script (without ".js"). */
	private final String scriptName;

	/** The compiled script. */
	private final String cachedScript;

	/** The source map (version 3) of the script. */
	private final String sourceMap;

	/** Checksum of the compiled code; it is part of the script's file name outside developer mode. */
	private final String checksum;

	/** The time the compilation took in seconds. */
	private final double compilationTimeSeconds;

	/** Constructor. */
	public PreCompiledJavaScript(String scriptName, String cachedScript, String sourceMap, String checksum,
			double compilationTimeSeconds) {
		this.scriptName = scriptName;
		this.cachedScript = cachedScript;
		this.sourceMap = sourceMap;
		this.checksum = checksum;
		this.compilationTimeSeconds = compilationTimeSeconds;
	}

	/** Returns the name of the script (without ".js"). */
	public String getScriptName() {
		return scriptName;
	}

	/** Returns the compiled script. */
	public String getCachedScript() {
		return cachedScript;
	}

	/** Returns the source map of the script. */
	public String getSourceMap() {
		return sourceMap;
	}

	/** Returns the checksum of the compiled code. */
	public String getChecksum() {
		return checksum;
	}

	/** Returns the time the compilation took in seconds. */
	public double getCompilationTimeSeconds() {
		return compilationTimeSeconds;
	}

	/** Returns the size of the script (UTF-8 encoded) in kilobytes, rounded up. */
	public int getScriptSizeInKb() {
		int bytes = cachedScript.getBytes(StandardCharsets.UTF_8).length;
		return (bytes + 1023) / 1024;
	}
}
