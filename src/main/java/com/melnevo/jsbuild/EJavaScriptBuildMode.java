package com.melnevo.jsbuild;

/** The modes in which the {@link JavaScriptManager} builds the JavaScript. */
public enum EJavaScriptBuildMode {

	/**
	 * Developer mode: each script is compiled on request, without optimizations and pretty printed,
	 * so changed sources show up without a restart.
	 */
	DEV,

	/** Simple optimizations (local renaming and dead code removal). */
	SIMPLE,

	/** Advanced optimizations without the type-based ones; used for the per-page scripts. */
	DIST_FAST,

	/** Advanced optimizations with type checking and type-based optimizations. */
	DIST
}
