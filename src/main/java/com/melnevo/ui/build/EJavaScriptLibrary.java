package com.melnevo.ui.build;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Libraries from the server dependencies that are compiled into their respective JS files. */
@ExportToJavaScript
public enum EJavaScriptLibrary {

	/** The JQuery library. */
	JQUERY(true, "jquery.min.js"),

	/** Semantic UI. */
	SEMANTIC_UI(true, "semantic_ui.min.js"),

	/** Toastr. */
	TOASTR(true, "toastr.min.js"),

	/** Raphael graphics SVG manipulation library. */
	RAPHAEL(false, "raphael.min.js"),

	/** The Clipboard.js library. */
	CLIPBOARD_JS(false, "clipboard_js.min.js"),

	/** The JSZip library. */
	JS_ZIP(false, "jszip.min.js"),

	/** The Remarkable library. */
	REMARKABLE(true, "remarkable.min.js"),

	/** Three and the OrbitControls addon for rotating elements in 3D. */
	THREE(false, "three.min.js", "OrbitControls.min.js"),

	/** Flot (for jquery, not some other library named flot). */
	FLOT_JQQUERY(false, "flot-all.min.js"),

	/** Highlight.js . */
	HIGHLIGHT_JS(false, "highlight.pack.js"),

	/** Swagger.io. */
	SWAGGER(false, "swagger-ui-bundle.js", "swagger-ui-standalone-preset.js"),

	/** FileSaver.js . */
	FILE_SAVER(false, "filesaver.js"),

	/** Datatables.net . */
	DATA_TABLES(false, "datatables.min.js"),

	/** Plotly.js (Basic distribution) . */
	PLOTLY_JS_BASIC_DIST(false, "plotly-basic.min.js"),

	/** Pickr.js for the color picker widget. */
	PICKR(false, "pickr.min.js");

	/** Whether to include this library in every page, or only the specific ones they are used in. */
	public final boolean includeForEveryPage;

	/** The names of the files with the minified code. */
	private final String[] fileNames;

	/**
	 * The varargs let one library span several files, as THREE and SWAGGER do; at least one name
	 * is expected.
	 */
	EJavaScriptLibrary(boolean includeForEveryPage, String... fileNames) {
		this.includeForEveryPage = includeForEveryPage;
		this.fileNames = fileNames;
	}

	/** The names of the files with the minified code. */
	public String[] getFileNames() {
		// Returns the internal array itself, so callers must not modify it or they change the enum
		// constant for everyone.
		return fileNames;
	}
}
