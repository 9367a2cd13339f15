package com.melnevo.service.badge.velocity;

import com.melnevo.service.BundleContext;

import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/** Class to create a badge given a {@link BadgeData}. The badge are svgs. */
public class BadgeCreator {

	/** the template file for the badge to use. */
	private static final String SEGMENTED_BADGE_TEMPLATE = "segmented-badge-template.vm";

	/** Identifier of the full width in the template file. */
	private static final String TEMPLATE_FULL_WIDTH_IDENTIFIER = "fullWidth";

	/** Identifier of the segments in the template file. */
	private static final String TEMPLATE_SEGMENTS_IDENTIFIER = "segments";

	/** The Velocity engine. */
	private final VelocityEngine engine;

	/**
	 * Constructor which initializes the velocity engine. This can be a costly
	 * operation to do so the {@link BadgeCreator} should be re-used as much as
	 * possible.
	 */
	public BadgeCreator() {
		// Template names given to getTemplate are resolved relative to this path, so the .vm file
		// must sit in the bundle's resource directory.
		engine = new VelocityEngine();
		engine.setProperty("file.resource.loader.path",
				BundleContext.getInstance().getResourceAsAbsolutePath(""));
		engine.init();
	}

	/**
	 * Creates a segmented badge. The resulting badge consists of multiple
	 * segments which all have different colors. Segments are horizontally
	 * concatenated.
	 */
	public String createBadge(BadgeData data) {
		VelocityContext context = new VelocityContext();
		// The keys must match the variable names the template reads; renaming either side silently
		// yields empty output.
		context.put(TEMPLATE_SEGMENTS_IDENTIFIER, data.getSegments());
		context.put(TEMPLATE_FULL_WIDTH_IDENTIFIER, data.getFullWidth());

		// Fetched on every call rather than cached in a field; the engine's own resource cache
		// decides whether the file is re-read.
		Template badgeTemplate = engine.getTemplate(SEGMENTED_BADGE_TEMPLATE);

		StringWriter svgWriter = new StringWriter();
		badgeTemplate.merge(context, svgWriter);
		return svgWriter.toString();
	}
}
