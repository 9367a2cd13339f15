package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.EReportSlide;
import com.melnevo.index.quality_report.slides.ReportSlide;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.ARequiresNoPermission;
import org.solmerio.engine.service.api.cache.ACache;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Service for getting global properties about slide types, e.g. what is their user visible name.
 */
@Path("api/slides/")
@ACache(maxAge = 31536000)
public class SlideTypesService extends ApiBase {

	/**
	 * Relative to the web root; the preview file name from the slide annotation is appended
	 * directly, so this must end with a slash.
	 */
	private static final String REPORTS_SLIDE_PREVIEWS_FOLDER = "images/reports/slide-previews/";

	/** Returns a list of all slide types available */
	@GET
	@Path("slide-types")
	@ARequiresNoPermission
	@Operation(summary = "Get all slide types", description = "Returns a list of all slide types available", tags = {
			SlideUtils.SLIDE_SERVICE_TAG, SlideUtils.REPORTING_SERVICE_TAG })
	public List<SlideTypeDescription> getAllSlideTypes() {
		List<SlideTypeDescription> slideTypes = new ArrayList<>();
		// One description per enum constant, in enum declaration order.
		Arrays.stream(EReportSlide.values()).forEach(enumValue -> {
			ReportSlide slideAnnotation = enumValue.slideClass.getAnnotation(ReportSlide.class);
			// Every slide class listed in the enum must carry the annotation, otherwise the whole
			// list fails to build.
			CCSMAssert.isNotNull(slideAnnotation,
					"Slide " + enumValue.name() + " is missing required annotation @" + ReportSlide.class
							.getSimpleName());

			// A slide type's result is cached for a year, so changes to the names or previews
			// reach clients only after the cache expires.
			slideTypes.add(new SlideTypeDescription(slideAnnotation.userVisibleName(),
					enumValue.serviceId,
					REPORTS_SLIDE_PREVIEWS_FOLDER + slideAnnotation.previewImageFileName()));
		});

		return slideTypes;
	}

	/** Represents a slide type with all its corresponding properties */
	@ExportToJavaScript
	@SuppressWarnings("unused")
	private class SlideTypeDescription {
		/** Defines the user visible slide name */
		private final String userVisibleName;

		/** The service id that should be used to render a slide of this type */
		private final String slideServiceId;

		/** Specifies the file name of the preview image for this slide type */
		private final String previewImageFileName;

		/** Only {@link SlideTypesService} is supposed to construct objects of this class */
		private SlideTypeDescription(String userVisibleName, String slideServiceId, String previewImageFileName) {
			this.userVisibleName = userVisibleName;
			this.slideServiceId = slideServiceId;
			this.previewImageFileName = previewImageFileName;
		}
	}
}
