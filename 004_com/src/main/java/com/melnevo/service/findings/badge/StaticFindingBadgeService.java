/*
 * Exposes login-free REST endpoints that render a findings churn badge from counts given as query
 * parameters, without reading any project data. The SVG endpoint builds the badge directly with
 * FindingBadgeCreator, hiding zero segments. The PNG endpoint reuses the SVG endpoint's output and
 * rasterizes it with Batik's PNGTranscoder while the response body is streamed.
 */
package com.melnevo.service.findings.badge;

import io.swagger.v3.oas.annotations.Operation;

import java.io.IOException;
import java.io.StringReader;

import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.ARequiresNoLogin;

/**
 * Creates a static findings churn badge with the supplied numbers.
 */
@Path("api/badges/findings")
public class StaticFindingBadgeService extends ApiBase {

	/** Create an SVG badge for the given finding counts. */
	@GET
	@Path("/static")
	@Produces("image/svg+xml")
	@ARequiresNoLogin
	@Operation(summary = "Returns a static findings churn badge", description = "Returns a static findings "
			+ "churn badge", tags = {"Findings", "Badge"})
	public String getStaticBadge(@QueryParam("added") int addedFindings,
								 @QueryParam("changed") int inChangedCodeFindings,
								 @QueryParam("removed") int removedFindings) {
		// Under JAX-RS, a missing int query parameter binds to 0. A request without parameters
		// therefore yields the gray badge reading 0.
		try {
			return new FindingBadgeCreator(addedFindings, inChangedCodeFindings, removedFindings, false).createBadge();
		} catch (IOException e) {
			// Template read failures map to an HTTP 500 response.
			throw new InternalServerErrorException("Template of finding badge could not be found", e);
		}
	}

	/**
	 * Renders the static SVG badge to PNG.
	 * <p>
	 * Note that the image is rendered in a higher than usual resolution.
	 */
	@GET
	@Path("/static/png")
	@Produces("image/png")
	@ARequiresNoLogin
	@Operation(summary = "Returns a static findings churn badge PNG", description = "Returns a static findings " +
			"churn badge rendered to PNG. The rendered image is larger than regular finding badges to guarantee " +
			"a high resolution, it should be readjusted to a height of 32px when embedded in HTML", tags = {
			"Findings", "Badge"})
	public Response getStaticBadgeAsPng(@QueryParam("added") int addedFindings,
										@QueryParam("changed") int inChangedCodeFindings,
										@QueryParam("removed") int removedFindings) {
		// The SVG is generated inside the StreamingOutput callback. Both building and transcoding
		// happen only when the container writes the response body, and errors surface during that
		// write.
		return Response.ok((StreamingOutput) output -> {
			TranscoderInput badgeInput = new TranscoderInput(
					new StringReader(getStaticBadge(addedFindings, inChangedCodeFindings, removedFindings)));
			TranscoderOutput badgeOutput = new TranscoderOutput(output);
			PNGTranscoder pngTranscoder = new PNGTranscoder();
			// Only the height is fixed, at 80 pixels. The transcoder derives the width from the
			// SVG's proportions, which gives the larger-than-usual image the API description asks
			// clients to scale down to 32px.
			pngTranscoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, 80f);
			try {
				pngTranscoder.transcode(badgeInput, badgeOutput);
			} catch (TranscoderException e) {
				// Transcoding errors are wrapped because StreamingOutput.write may only throw
				// IOException or WebApplicationException.
				throw new WebApplicationException(e);
			}
			// Pushes the written PNG bytes out to the response stream before the callback returns.
			output.flush();
		}).build();
	}

}
