package com.melnevo.service.badge.velocity;

import com.melnevo.service.BundleContext;

import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Computes the SVG document for a given segmented badge using Apache Velocity.
 */
public class BadgeCreator {

	/** The Template for the segmented badge meta parameters. */
	private static final String SEGMENTED_BADGE_TEMPLATE = "segmented-badge-template.vm";

	/** The identifier that is used to reference the full width within the template. */
	private static final String TEMPLATE_FULL_WIDTH_IDENTIFIER = "fullWidth";

	/** The identifier that is used to reference the segments within the template. */
	private static final String TEMPLATE_SEGMENTS_IDENTIFIER = "segments";

	/**
	 * Templates are resolved against this engine's file loader path.
	 */
	private final VelocityEngine engine;

	public BadgeCreator() {
		engine = new VelocityEngine();
		// Must be set before init(); the loader then finds templates relative to the bundle's
		// resource directory.
		engine.setProperty("resource.loader.file.path", BundleContext.getInstance().getResourceAsAbsolutePath(""));
		engine.init();
	}

	/** Returns the SVG string for the given badge data. */
	public String createBadge(BadgeData segments) {
		VelocityContext context = new VelocityContext();
		context.put(TEMPLATE_SEGMENTS_IDENTIFIER, segments.getSegments());
		context.put(TEMPLATE_FULL_WIDTH_IDENTIFIER, segments.getFullWidth());

		// Fetched on every call; the engine resolves the file by the name relative to the loader
		// path.
		Template template = engine.getTemplate(SEGMENTED_BADGE_TEMPLATE);

		final StringWriter writer = new StringWriter();
		// The template refers to the context values by the names "segments" and "fullWidth".
		template.merge(context, writer);
		return writer.toString();
	}

}
