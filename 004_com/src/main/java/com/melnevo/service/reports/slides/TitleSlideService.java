package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.TitleSlide;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.ARequiresNoPermission;

/**
 * Service to render an instance of a {@link TitleSlide}
 */
@Path("api/slides/")
public class TitleSlideService extends ApiBase {

	/**
	 * Returns an empty default title slide without any settings
	 */
	@GET
	@Path("title-slide")
	@ARequiresNoPermission
	@Operation(summary = "Returns an empty title slide", tags = {"reporting", "slides"})
	public TitleSlide getTitleSlide() {
		// Carries no project data, so no permission is required.
		return new TitleSlide();
	}
}
