package com.melnevo.service.reports.slides;

import com.fasterxml.jackson.annotation.JsonProperty;

import com.melnevo.index.quality_report.slides.EReportSlide;
import com.melnevo.index.quality_report.slides.ReportSlide;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.cache.ACache;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Service for the slide types. */
@Path("api/slides/")
@ACache(maxAge = 3600 * 24 * 365)
public class SlideTypesService extends ApiBase {

	/** Location of the slide preview images. */
	private static final String REPORTS_SLIDE_PREVIEWS_FOLDER = "images/reports/slide-previews/";

	/**
	 * Returns a list of all slide types.
	 */
	@GET
	@Path("slide-types")
	@RequiresNoPermission
	@Operation(summary = "Get all slide types", description = "Returns a list of all slide types available", tags = {
			"Slides", "Reporting"})
	public List<SlideTypeDescription> getAllSlideTypes() {
		List<SlideTypeDescription> slideTypes = new ArrayList<>();
		// Each enum constant's slide class must carry a ReportSlide annotation. A missing one
		// fails the whole listing, not just that slide type.
		Arrays.stream(EReportSlide.values()).forEach(enumValue -> {
			ReportSlide slideAnnotation = enumValue.slideClass.getAnnotation(ReportSlide.class);
			CCSMAssert.isNotNull(slideAnnotation, "Slide " + enumValue.name() + " is missing required annotation @"
					+ ReportSlide.class.getSimpleName());
			// The preview path is the folder prefix plus the annotation's file name. For example
			// "x.png" becomes "images/reports/slide-previews/x.png".
			slideTypes.add(new SlideTypeDescription(slideAnnotation.userVisibleName(), enumValue.serviceId,
					REPORTS_SLIDE_PREVIEWS_FOLDER + slideAnnotation.previewImageFileName()));
		});
		return slideTypes;
	}

	/**
	 * Information about a specific slide-service, this is exported to javascript.
	 */
	@ExportToJavaScript
	private class SlideTypeDescription {

		/**
		 * The Name of the slide type that is displayed to users of the
		 * API.
		 */
		@JsonProperty("userVisibleName")
		private final String userVisibleName;

		/** The ID of the slide-service that provides this slide. */
		@JsonProperty("slideServiceId")
		private final String slideServiceId;

		/**
		 * The filename of the preview image. It must be found in the
		 * {@value #REPORTS_SLIDE_PREVIEWS_FOLDER}.
		 */
		@JsonProperty("previewImageFileName")
		private final String previewImageFileName;

		private SlideTypeDescription(String userVisibleName, String slideServiceId, String previewImageFileName) {
			this.userVisibleName = userVisibleName;
			this.slideServiceId = slideServiceId;
			this.previewImageFileName = previewImageFileName;
		}

	}

}
