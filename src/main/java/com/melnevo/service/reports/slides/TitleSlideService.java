/*
 * Serves a title slide definition over GET, built by its own constructor with no request data or
 * storage access.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.TitleSlide;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.service.api.authorization.RequiresNoPermission;

@Path("api/slides/")
public class TitleSlideService extends SlideServiceBase {

	@GET
	@Path("title-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns an empty title slide", tags = {"Reporting", "Slides"})
	public TitleSlide getTitleSlide() {
		return new TitleSlide();
	}
}
