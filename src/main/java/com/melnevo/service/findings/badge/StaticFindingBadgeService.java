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
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.index.shared.FindingDelta;

/**
 * Rest endpoints to present findings churn badges that are static results based on the given query parameters.
 */
@Path("api/badges/findings")
public class StaticFindingBadgeService extends ApiBase {

	/**
	 * Returns a static finding badge based on query parameters for the default badge.
	 */
	@GET
	@Path("/static")
	@Produces("image/svg+xml")
	@RequiresNoLogin
	@Operation(summary = "Returns a static findings churn badge",
			description = "Returns a static findings churn badge", tags = { "Findings", "Badge" })
	public String getStaticBadge(@QueryParam("added") int addedFindings,
			@QueryParam("changed") int inChangedCodeFindings, @QueryParam("removed") int removedFindings) {
		try {
			// Missing query parameters bind to 0. With all three missing, the gray "0" badge is
			// returned.
			return new FindingBadgeCreator(false).createBadge(
					FindingDelta.createNumericOnly(addedFindings, inChangedCodeFindings, removedFindings));
		} catch (IOException e) {
			throw new InternalServerErrorException("Error creating findings badge.", e);
		}
	}

	/**
	 * Returns a static finding badge based on query parameters for the default badge, but as a PNG image.
	 * <p>
	 * Has higher resolution than the svg image to guarantee sharp image quality when embedded in HTML.
	 */
	@GET
	@Path("/static/png")
	@Produces("image/png")
	@RequiresNoLogin
	@Operation(summary = "Returns a static findings churn badge PNG",
			description = "Returns a static findings churn badge rendered to PNG. The rendered image is larger than " +
					"regular finding badges to guarantee a high resolution, it should be readjusted to a height of 32px when embedded in HTML",
			tags = { "Findings", "Badge" })
	public Response getStaticBadgeAsPng(@QueryParam("added") int addedFindings,
			@QueryParam("changed") int inChangedCodeFindings, @QueryParam("removed") int removedFindings) {
		// Rendering is deferred until the response body is written, so any error thrown inside
		// surfaces during streaming rather than when the Response is built.
		StreamingOutput stream = output -> {
			TranscoderInput badgeInput = new TranscoderInput(
					new StringReader(getStaticBadge(addedFindings, inChangedCodeFindings, removedFindings)));
			TranscoderOutput badgeOutput = new TranscoderOutput(output);
			PNGTranscoder pngTranscoder = new PNGTranscoder();
			// Only the height is fixed, at 80 pixels, so the width follows the SVG's aspect ratio.
			// The docs tell embedders to scale this down to 32 pixels for sharpness.
			pngTranscoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, 80f);
			try {
				pngTranscoder.transcode(badgeInput, badgeOutput);
			} catch (TranscoderException e) {
				// TranscoderException is checked and cannot escape the StreamingOutput lambda's
				// signature, so it is wrapped in an unchecked web exception.
				throw new WebApplicationException(e);
			}
			output.flush();
		};
		return Response.ok(stream).build();
	}

}
