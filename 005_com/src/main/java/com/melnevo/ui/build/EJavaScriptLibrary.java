package com.melnevo.ui.build;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Libraries that can be included via JavaScript. */
@ExportToJavaScript
public enum EJavaScriptLibrary {

	/** jQuery framework. */
	JQUERY(true, "jquery.min.js"),

	/** Semantic UI framework. */
	SEMANTIC_UI(true, "semantic_ui.min.js"),

	/** Toastr UI framework. */
	TOASTR(true, "toastr.min.js"),

	/** Vector drawing. */
	RAPHAEL(false, "raphael.min.js"),

	/** Clipboard library */
	CLIPBOARD_JS(true, "clipboard.min.js"),

	/** Compression library */
	JS_ZIP(false, "jszip.min.js"),

	/** Remarkable markdown library */
	REMARKABLE(true, "remarkable.min.js"),

	/** 3D engine */
	THREE(false, "three.min.js", "OrbitControls.min.js"),

	/** Minimized flot version with extensions */
	FLOT_JQQUERY(true, "jquery.flot.min.js", "JUMFlot.min.js", "jquery.flot.axislabels.min.js",
			"jquery.flot.categories.min.js", "jquery.flot.crosshair.min.js", "jquery.flot.dashes.min.js",
			"jquery.flot.gantt.min.js", "jquery.flot.navigate.min.js", "jquery.flot.pie.min.js",
			"jquery.flot.resize.min.js", "jquery.flot.selection.min.js", "jquery.flot.stack.min.js",
			"jquery.flot.time.min.js"),

	/** Code highlighting library */
	HIGHLIGHT_JS(true, "highlight.pack.js"),

	/** FileSaver library. */
	FILE_SAVER(false, "filesaver.js"),

	/**
	 * Plotly library.
	 */
	PLOTLY_JS_BASIC_DIST(false, "plotly-basic.min.js");

	/**
	 * Whether this library should be included for every page. Not all libraries are needed for every page, but some are
	 * so small (e.g. Remarkable) that make it more sense to include them by default than to include them on a
	 * page-by-page basis.
	 */
	public final boolean includeForEveryPage;

	/** Contained JavaScript files. */
	private final String[] fileNames;

	/** Constructor. */
	private EJavaScriptLibrary(boolean includeForEveryPage, String... fileNames) {
		// When true, the files are loaded on every page; otherwise a page must request this
		// library itself.
		this.includeForEveryPage = includeForEveryPage;
		// The varargs array is kept as given, so the order of file names is the order they are
		// listed, e.g. the flot core before its plugins.
		this.fileNames = fileNames;
	}

	/** Returns the filenames of the contained JavaScript files. */
	public String[] getFileNames() {
		// This returns the shared array itself, so a caller that writes to it changes the
		// library's file list for everyone.
		return fileNames;
	}
}
