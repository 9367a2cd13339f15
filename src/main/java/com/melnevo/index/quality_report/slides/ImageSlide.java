/*
 * Defines the image slide, keyed to EReportSlide.IMAGE. The user gives a title, an uploaded image
 * id and comments, and the render result carries a title, comments and an image path.
 * ImageSlideParameters holds the input and is created with defaults by instantiateSlideParameters
 * or filled from JSON. ImageSlideResult holds the rendered data, which Jackson builds through its
 * @JsonCreator constructor under three fixed property names.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Simplest slide to add known images as is
 */
@ExportToJavaScript
@ReportSlide(userVisibleName = "Image", previewImageFileName = "image-slide.png")
public class ImageSlide
		extends ReportSlideBase<ImageSlide.ImageSlideParameters, ImageSlide.ImageSlideResult> {

	private static final long serialVersionUID = 1L;

	/** The default title of the image slide */
	/* package */ static final String DEFAULT_SLIDE_TITLE = "Image Slide";

	@Override
	protected ImageSlideParameters instantiateSlideParameters() {
		return new ImageSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.IMAGE;
	}

	@ExportToJavaScript
	public static class ImageSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * A new slide starts with DEFAULT_SLIDE_TITLE, "Image Slide", until the user changes it.
		 */
		@SlideParameter(type = ESlideOptionType.STRING, formattedName = "Title")
		@JsonProperty("slideTitle")
		private String slideTitle = DEFAULT_SLIDE_TITLE;

		/**
		 * Stays an empty string until an image is uploaded or pasted, and holds only an id that
		 * refers to the image, not the image data.
		 */
		@SlideParameter(type = ESlideOptionType.IMAGE_UPLOAD, formattedName = "Image", inputHint =
				"Pasting an image directly into the slide is possible, too")
		@JsonProperty("imageId")
		private String imageId = "";

		/**
		 * Starts as an empty mutable list, so a new slide has no comments.
		 */
		@SlideParameter(type = ESlideOptionType.COMMENTS, inputHint = "Markdown supported", formattedName = "Comments")
		@JsonProperty("comments")
		private List<SlideComment> comments = new ArrayList<>();

		/** Needed by json-unmarshaller */
		/* package */ ImageSlideParameters() {
			// This constructor is needed by json-unmarshaller
		}

		/**
		 * Stores each argument as given, with no null checks, replacing all three defaults.
		 */
		public ImageSlideParameters(String slideTitle, String imageId, List<SlideComment> comments) {
			this.slideTitle = slideTitle;
			this.imageId = imageId;
			this.comments = comments;
		}

		public String getImageId() {
			return imageId;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<SlideComment> getComments() {
			return comments;
		}

		/**
		 * An image slide draws on no project data, so it references no projects.
		 */
		@Override
		public List<String> getReferencedProjects() {
			return Collections.emptyList();
		}
	}

	@ExportToJavaScript
	public static class ImageSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * The field annotations and the constructor parameters share these keys, so serialised and
		 * parsed JSON agree; here the comments appear under slideComments, while the parameters
		 * use comments.
		 */
		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";
		private static final String PROPERTY_SLIDE_COMMENTS = "slideComments";
		private static final String PROPERTY_IMAGE_PATH = "imagePath";

		/** The title for the slide */
		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private String slideTitle;

		/** The comments for the slide */
		@JsonProperty(PROPERTY_SLIDE_COMMENTS)
		private List<SlideComment> slideComments;

		/** The image path which is the path of the uploaded image relative to the base directory */
		@JsonProperty(PROPERTY_IMAGE_PATH)
		private String imagePath;

		/**
		 * Jackson passes the values found under the three property names, and a key missing from
		 * the JSON arrives as null.
		 */
		@JsonCreator
		public ImageSlideResult(@JsonProperty(PROPERTY_SLIDE_TITLE) String slideTitle,
				@JsonProperty(PROPERTY_SLIDE_COMMENTS) List<SlideComment> slideComments,
				@JsonProperty(PROPERTY_IMAGE_PATH) String imagePath) {
			this.slideTitle = slideTitle;
			this.slideComments = slideComments;
			this.imagePath = imagePath;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public String getImagePath() {
			return imagePath;
		}

		public List<SlideComment> getSlideComments() {
			return slideComments;
		}
	}
}
