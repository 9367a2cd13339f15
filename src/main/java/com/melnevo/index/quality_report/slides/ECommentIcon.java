/*
 * Lists the twelve icon choices for a SlideComment; the export annotation makes the constants
 * available to TypeScript too.
 */
package com.melnevo.index.quality_report.slides;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Available comment icons for {@link SlideComment}. */
@ExportToTypeScript
public enum ECommentIcon {

	GREEN_CHECK, YELLOW_BAR, RED_X, GREEN_ARROW, GREY_ARROW, RED_ARROW, THUMB_UP, THUMB_SIDE, THUMB_DOWN, QUESTION,
	INFO, NONE

}
