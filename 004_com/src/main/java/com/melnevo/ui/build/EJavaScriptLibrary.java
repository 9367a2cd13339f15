package com.melnevo.ui.build;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** JavaScript libraries that we include. */
@ExportToJavaScript
public enum EJavaScriptLibrary {

	/** JQuery. */
	JQUERY(true, "jquery.min.js"),

	/** Semantic UI. */
	SEMANTIC_UI(true, "semantic_ui.min.js"),

	/** Toastr. */
	TOASTR(true, "toastr.min.js"),

	/** Vector graphics abstraction layer. */
	RAPHAEL(false, "raphael.min.js"),

	/** Used for copy and paste buttons. */
	CLIPBOARD_JS(true, "clipboard.min.js"),

	/** Creates and reads zip files. */
	JS_ZIP(false, "jszip.min.js"),

	/** Converts Markdown to HTML. */
	REMARKABLE(true, "remarkable.min.js"),

	/** 3D rendering engine. */
	THREE(false, "three.min.js", "OrbitControls.min.js"),

	/** Flot based on JQuery. */
	FLOT_JQQUERY(true, "jquery.flot.min.js", "JUMFlot.min.js", "jquery.flot.axislabels.min.js",
			"jquery.flot.categories.min.js", "jquery.flot.crosshair.min.js",
			"jquery.flot.dashes.min.js", "jquery.flot.gantt.min.js", "jquery.flot.navigate.min.js",
			"jquery.flot.pie.min.js", "jquery.flot.resize.min.js", "jquery.flot.selection.min.js",
			"jquery.flot.stack.min.js", "jquery.flot.time.min.js"),

	/** Code highlighting. */
	HIGHLIGHT_JS(true, "highlight.pack.js"),

	/** Swagger document viewer. */
	SWAGGER(false, "swagger-ui-bundle.js", "swagger-ui-standalone-preset.js"),

	/** Saves files on the client side. */
	FILE_SAVER(false, "filesaver.js"),

	/** Datatables initialization */
	DATA_TABLES(false, "datatables.min.js"),

	/** Interactive plots */
	PLOTLY_JS_BASIC_DIST(false, "plotly-basic.min.js");

	/** If true, append to every page. */
	public final boolean includeForEveryPage;

	/** The file names of the libraries to be added. */
	private final String[] fileNames;

	/** Sole constructor. */
	private EJavaScriptLibrary(boolean includeForEveryPage, String... fileNames) {
		// True means the library is added to every page. False entries are not added through this
		// flag.
		this.includeForEveryPage = includeForEveryPage;
		// The file names are stored in argument order. Each constant passes at least one, so the
		// array is never empty; THREE, for example, lists three.min.js then OrbitControls.min.js.
		this.fileNames = fileNames;
	}

	/** Returns the file names of the libraries to be added. */
	public String[] getFileNames() {
		return fileNames;
	}
}
