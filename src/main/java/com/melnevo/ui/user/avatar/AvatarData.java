package com.melnevo.ui.user.avatar;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.math.MathUtils;
import org.imgscalr.Scalr;

/**
 * User avatar data. Note that the binary images are <b>NOT</b> stored here but
 * in the {@link AvatarIndex}.
 */
@ExportToJavaScript
public class AvatarData implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The dimensions of the crop rectangle. */
	@JsonProperty("cropDimensions")
	@ExportAsType("{x: number, y: number}")
	private Rectangle cropDimensions = new Rectangle(0, 0, -1, -1);

	/** The original size of the image. */
	@JsonProperty("originalSize")
	@ExportAsType("{width: number, height: number}")
	private Dimension originalSize = new Dimension(0, 0);

	/** The corresponding user name. */
	@JsonProperty("username")
	private final String username;

	public AvatarData(String username) {
		this.username = username;
	}

	/**
	 * Changes the avatar image and regenerates the thumbnails. If the image is
	 * too small, enlarge it to the maximum size, so cropping still works.
	 *
	 * @param originalImage
	 *            the image data
	 */
	public void changeImage(byte[] originalImage, AvatarIndex index)
			throws IOException, StorageException {
		BufferedImage image = createBufferedImage(originalImage);
		// Both sides must be at least MAX_SIZE so that a square crop of MAX_SIZE still fits and
		// the largest thumbnail is never upscaled.
		if (image.getWidth() < EAvatarSize.MAX_SIZE
				|| image.getHeight() < EAvatarSize.MAX_SIZE) {
			// The shorter side is scaled up to exactly MAX_SIZE. For example, 150x600 with
			// MAX_SIZE 300 gives a factor of 2 and a result of 300x1200.
			double factor = (double) EAvatarSize.MAX_SIZE
					/ Math.min(image.getWidth(), image.getHeight());
			// Rounding up with ceil keeps both sides from ending up below MAX_SIZE after the
			// scaling.
			image = Scalr.resize(image,
					(int) Math.ceil(factor * image.getWidth()),
					(int) Math.ceil(factor * image.getHeight()));
			// The enlarged image replaces the stored original, so later crops work on the same
			// resolution as originalSize.
			originalImage = createJpegBytes(image);
		}

		originalSize = new Dimension(image.getWidth(), image.getHeight());

		// The default crop is the largest square in the top-left corner.
		int min = Math.min(image.getWidth(), image.getHeight());
		cropDimensions = new Rectangle(0, 0, min, min);
		// The original is stored before the thumbnails, because changeCropDimensions reads it back
		// later.
		index.putThumbnail(username, EAvatarSize.ORIGINAL, originalImage);
		regenerateThumbnails(image, index);
	}

	/** Create a {@link BufferedImage} from the raw image data. */
	private static BufferedImage createBufferedImage(byte[] imageBytes)
			throws IOException {
		ByteArrayInputStream inputStream = new ByteArrayInputStream(imageBytes);
		// ImageIO.read returns null for formats it cannot read, and the callers would then fail on
		// that null.
		return ImageIO.read(inputStream);
	}

	/** Crops the image and stores the thumbnails and this data in the index. */
	private void regenerateThumbnails(BufferedImage image, AvatarIndex index)
			throws IOException, StorageException {
		// Drawing onto an RGB canvas removes any alpha channel, which the JPEG encoding of the
		// thumbnails cannot hold.
		image = convertToRGB(image);

		BufferedImage crop = Scalr.crop(image, cropDimensions.x, cropDimensions.y,
				cropDimensions.width, cropDimensions.height);
		for (EAvatarSize size : EAvatarSize.values()) {
			if (size.isThumbnail()) {
				// Only sizes with a positive edge length are produced; ORIGINAL is skipped.
				BufferedImage scaledCrop = Scalr.resize(crop,
						Scalr.Method.ULTRA_QUALITY, size.getSize());
				index.putThumbnail(username, size, createJpegBytes(scaledCrop));
			}
		}
		// The crop data is saved last, after all thumbnails match it.
		index.putAvatarData(this);
	}

	private static BufferedImage convertToRGB(BufferedImage image) {
		BufferedImage rgbImage = new BufferedImage(image.getWidth(),
				image.getHeight(), BufferedImage.TYPE_INT_RGB);
		rgbImage.getGraphics().drawImage(image, 0, 0, null);
		return rgbImage;
	}

	/** Encodes the given image as JPEG bytes. */
	private static byte[] createJpegBytes(BufferedImage image)
			throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// A quality of 0.95 keeps compression artifacts low at the cost of larger files.
		param.setCompressionQuality(0.95f);
		MemoryCacheImageOutputStream imageOutputStream = new MemoryCacheImageOutputStream(
				outputStream);
		writer.setOutput(imageOutputStream);
		writer.write(null, new IIOImage(image, null, null), param);
		// The writer is disposed and the stream closed before the buffer is read, so all of the
		// written data is flushed into it.
		writer.dispose();
		imageOutputStream.close();
		return outputStream.toByteArray();
	}

	/**
	 * Sets crop dimensions.
	 * 
	 * @param cropDimensions
	 *            the new crop dimensions
	 * @param index
	 *            provides access to the image data
	 */
	public void changeCropDimensions(Rectangle cropDimensions,
			AvatarIndex index) throws StorageException, IOException {
		// nothing to do if the dimensions are unchanged
		if (cropDimensions.equals(this.cropDimensions)) {
			return;
		}
		// image may not yet be there, then ignore the request
		byte[] originalImage = index.getImage(username, EAvatarSize.ORIGINAL);
		if (originalImage == null) {
			return;
		}

		// The crop is stored before clamping, and fitCropDimensions then changes this same object
		// in place.
		this.cropDimensions = cropDimensions;
		BufferedImage image = createBufferedImage(originalImage);
		// The crop is clamped to the image before the thumbnails are built from it.
		fitCropDimensions(image);
		regenerateThumbnails(image, index);
	}

	/**
	 * Clamps dimension values to fit image dimensions and prevents upscaling
	 * images.
	 */
	private void fitCropDimensions(BufferedImage image) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		// A width below MAX_SIZE is raised so the thumbnails are not upscaled, and it is limited
		// to the image width.
		cropDimensions.width = MathUtils.constrainValue(cropDimensions.width,
				EAvatarSize.MAX_SIZE, imageWidth);
		cropDimensions.height = MathUtils.constrainValue(cropDimensions.height,
				EAvatarSize.MAX_SIZE, imageHeight);
		// The origin is clamped after the size so the rectangle stays inside the image. For
		// example, with width 400 in a 500-wide image, x falls in the range 0 to 100.
		cropDimensions.x = MathUtils.constrainValue(cropDimensions.x, 0,
				imageWidth - cropDimensions.width);
		cropDimensions.y = MathUtils.constrainValue(cropDimensions.y, 0,
				imageHeight - cropDimensions.height);
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the crop dimensions. */
	public Rectangle getCropDimensions() {
		return cropDimensions;
	}
}
