package com.melnevo.jsbuild.module;

/** The roles a {@link JavaScriptFile} can play in a compilation. */
public enum EJavaScriptFileType {

	/** Code that is only compiled into a script if an entry point of the script depends on it. */
	CODE,

	/** Code that is compiled into every script, whether required or not. */
	CODE_REQUIRED,

	/** Externs: declarations of APIs defined outside the compiled code, e.g. by libraries. */
	CLOSURE_EXTERN
}
