/*
 * Exposes one GET endpoint that returns a newly constructed custom slide with its default
 * settings; this class defines no POST handler for custom slides.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.CustomSlide;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.service.api.authorization.RequiresNoPermission;

/**
 * Service to create custom slides.
 */
@Path("api/slides/")
public class CustomSlideService extends SlideServiceBase {

	/**
	 * returns a default custom slide
	 */
	@GET
	@Path("custom-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns a custom slide", tags = { "Slides", "Reporting" })
	public CustomSlide getCustomSlide() {
		return new CustomSlide();
	}
}
