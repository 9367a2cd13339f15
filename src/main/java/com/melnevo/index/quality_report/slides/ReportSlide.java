package com.melnevo.index.quality_report.slides;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a slide type of quality reports for the front-end: the name shown
 * to the user and the preview image shown when choosing a slide type. Required
 * on each slide class listed in {@link EReportSlide}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ReportSlide {

	/** The name of the slide type as shown to the user. */
	String userVisibleName();

	/** The file name of the slide type's preview image (in the folder of slide previews). */
	String previewImageFileName();
}
