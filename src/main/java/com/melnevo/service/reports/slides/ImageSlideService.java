package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.ImageSlideIndex;
import com.melnevo.index.quality_report.slides.ImageSlide;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Service to create image slides. Image slides can display an image. This service provides convenience method to create
 * image slide rendering data for a given image.
 */
@Path("api/slides/")
public class ImageSlideService extends ApiBase {

	/**
	 * Returns an image slide with default settings.
	 *
	 * @return a default image slide
	 */
	@GET
	@Path("image-slide")
	@Operation(summary = "Returns an image slide with default settings", tags = { "Reporting", "Slides" })
	@RequiresNoPermission
	public ImageSlide getImageSlide() {
		return new ImageSlide();
	}

	/**
	 * Returns an image slide result. Amongst other things, this contains the imageUrl. Under this url the image for the
	 * image slide can be downloaded
	 *
	 * @param requestContent
	 * 		the data provided by the template service
	 * @return result of the slide, containing further details about the slide in the report
	 */
	@POST
	@Path("image-slide")
	@Operation(summary = "Returns rendering data for image slide based on request parameters", tags = { "Reporting",
			"Slides" })
	@RequiresNoPermission(description = "This service has to access data of potentially multiple projects that are part of this report. Therefore, permissions for specific projects have to be checked manually")
	public ImageSlide.ImageSlideResult createImageSlideResult(
			@RequestBody SlideRenderRequestContent<ImageSlide.ImageSlideParameters> requestContent) {
		String imageId = requestContent.getParameters().getImageId();
		CCSMAssert.isNotNull(imageId, "Image name must not be null.");
		if (imageId.equals("")) {
			return new ImageSlide.ImageSlideResult(requestContent.getParameters().getSlideTitle(),
					requestContent.getParameters().getComments(), "");
		}

		return new ImageSlide.ImageSlideResult(requestContent.getParameters().getSlideTitle(),
				requestContent.getParameters().getComments(), "api/slides/image-slide/images/" + imageId);
	}

	/**
	 * Gets the slide image data by specified id. The response object carries the image data.
	 */
	@GET
	@Path("image-slide/images/{id}")
	@Produces({ "image/png", "image/jpg" })
	@Operation(summary = "Returns slide image data", tags = { "Reporting", "Slides" })
	@RequiresNoPermission(description = "This service has to access data of potentially multiple projects that are part of this report. Therefore, permissions for specific projects have to be checked manually")
	public Response getSlideImage(
			@Parameter(description = "Specifies unique image id") @PathParam("id") final String imageId)
			throws StorageException, BadRequestException {

		ImageSlideIndex imageSlideIndex = openGlobalIndex(ImageSlideIndex.class, null);
		byte[] image = imageSlideIndex.getSlideImage(imageId);

		if (image == null || image.length == 0) {
			throw new BadRequestException("Requested image not found on server");
		}

		return Response.ok().entity((StreamingOutput) output -> {
			output.write(image);
			output.flush();
		}).build();
	}

	/**
	 * Handles an image upload and saves it.
	 *
	 * @param uploadedImageInputStream
	 * 		given uploaded image file
	 * @param imageFileDetail
	 * 		details about given uploaded image file
	 * @return {@link String} unique image id to identify uploaded image
	 */
	@POST
	@Path("image-slide/images")
	@Operation(summary = "Returns rendering data for image slide based on request parameters", tags = { "Reporting",
			"Slides" })
	@Consumes("multipart/form-data")
	@RequiresNoPermission(description = "This service has to access data of potentially multiple projects that are part of this report. Therefore, permissions for specific projects have to be checked manually")
	public String uploadImage(@FormDataParam("slide-image") InputStream uploadedImageInputStream,
			@FormDataParam("slide-image") FormDataContentDisposition imageFileDetail)
			throws BadRequestException, StorageException {
		ImageSlideIndex imageSlideIndex = openGlobalIndex(ImageSlideIndex.class, null);

		String originalImageId = imageFileDetail.getFileName();
		if (originalImageId == null) {
			originalImageId = "image";
		}
		String newImageId = originalImageId;

		try {
			int counter = 0;
			HashSet<String> imageIds = new HashSet<>(imageSlideIndex.getAllImageIds());
			while (imageIds.contains(newImageId)) {
				newImageId = originalImageId + counter;
				counter++;
			}

			byte[] image = FileSystemUtils.readStreamBinary(uploadedImageInputStream);
			if (image == null || image.length == 0 || (image.length == 4 && StringUtils.bytesToString(image)
					.equalsIgnoreCase("null"))) {
				throw new BadRequestException("No valid image file upload given");
			}
			imageSlideIndex.storeSlideImage(newImageId, image);
		} catch (IOException ex) {
			throw new InternalServerErrorException("Could not read uploaded image file", ex);
		}

		return newImageId;
	}
}
