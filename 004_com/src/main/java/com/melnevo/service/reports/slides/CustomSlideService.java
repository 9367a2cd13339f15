/*
 * Answers GET api/slides/custom-slide with a new default CustomSlide and requires no permission.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.CustomSlide;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.ARequiresNoPermission;

/**
 * Shares the api/slides/ prefix with the other slide services, and the method path picks the
 * slide.
 */
@Path("api/slides/")
public class CustomSlideService extends ApiBase {

	/**
	 * Returns default {@link CustomSlide}
	 */
	@GET
	@Path("custom-slide")
	@ARequiresNoPermission
	@Operation
			(tags = {SlideUtils.SLIDE_SERVICE_TAG, SlideUtils.REPORTING_SERVICE_TAG}, summary = "Returns a custom slide")
	public CustomSlide getCustomSlide() {
		// A new instance is built on each call, so no state is shared between requests.
		return new CustomSlide();
	}
}
