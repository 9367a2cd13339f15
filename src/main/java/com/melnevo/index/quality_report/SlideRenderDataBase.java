/*
 * Empty serializable base type for slide render data exported to JavaScript.
 */
package com.melnevo.index.quality_report;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

@ExportToJavaScript
public class SlideRenderDataBase implements Serializable {

}
