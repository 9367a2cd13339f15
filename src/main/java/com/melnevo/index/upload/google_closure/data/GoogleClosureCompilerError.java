package com.melnevo.index.upload.google_closure.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One entry of the JSON error report of the Google Closure Compiler
 * (<code>--error_format=JSON</code>).
 */
public class GoogleClosureCompilerError {

	/** The level: error, warning or info. */
	@JsonProperty("level")
	public @Nullable String level;

	/** The diagnostic key, e.g. JSC_UNDEFINED_VARIABLE. */
	@JsonProperty("key")
	public @Nullable String key;

	/** The description. */
	@JsonProperty("description")
	public String description;

	/** The source file. */
	@JsonProperty("source")
	public String source;

	/** The line (1-based), if known. */
	@JsonProperty("line")
	public @Nullable Integer line;

	/** The column, if known. */
	@JsonProperty("column")
	public @Nullable Integer column;

	@Override
	public String toString() {
		return level + " " + key + " at " + source + ":" + line + ": " + description;
	}
}
