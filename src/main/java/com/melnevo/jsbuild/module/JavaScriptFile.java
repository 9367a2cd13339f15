package com.melnevo.jsbuild.module;

/** A JavaScript file (source or generated) that a module contributes to the compilation. */
public class JavaScriptFile {

	/** The name of the file, unique among all modules. */
	private final String name;

	/** The role of the file in the compilation. */
	private final EJavaScriptFileType type;

	/** The JavaScript code. */
	private final String content;

	/** Constructor. */
	public JavaScriptFile(String name, EJavaScriptFileType type, String content) {
		this.name = name;
		this.type = type;
		this.content = content;
	}

	/** Returns the name of the file, unique among all modules. */
	public String getName() {
		return name;
	}

	/** Returns the role of the file in the compilation. */
	public EJavaScriptFileType getType() {
		return type;
	}

	/** Returns the JavaScript code. */
	public String getContent() {
		return content;
	}
}
