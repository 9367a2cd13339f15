package com.melnevo.service.badge;

import com.melnevo.service.BundleContext;
import com.melnevo.service.badge.velocity.SvgUtils;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Base helper class to create SVG badges from templates. */
public abstract class BadgeCreatorBase<T> {

	/**
	 * Reluctant match so that two placeholders on one line, e.g. "${a} ${b}", yield the names "a"
	 * and "b" rather than one group spanning both.
	 */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{(.+?)\\}");

	/**
	 * Resolved once per class load; every width measurement uses this font, so badge widths depend
	 * on what it returns.
	 */
	private static final Font FONT = SvgUtils.determineFont();

	/**
	 * Shared by all subclasses and guarded by its own monitor, since HashMap is not thread-safe.
	 * Entries are never evicted.
	 */
	private static final Map<String, String> CACHED_SVG_TEMPLATES = new HashMap<>();

	/** Creates the SVG badge from the given template. */
	protected String createBadge(String templateFilename, Map<String, String> replacements) throws IOException {
		String svgTemplate = getSvgTemplate(templateFilename);
		return replacePlaceholders(svgTemplate, replacements);
	}

	/**
	 * Retrieves the template from file or from the cache if it already has been
	 * read.
	 */
	private static String getSvgTemplate(String templateFilename) throws IOException {
		// The check and the put happen under one lock, so a template file is read at most once per
		// filename.
		synchronized (CACHED_SVG_TEMPLATES) {
			if (!CACHED_SVG_TEMPLATES.containsKey(templateFilename)) {
				String templateSvg = FileSystemUtils
						.readFile(BundleContext.getInstance().getResourceAsFile(templateFilename));
				CACHED_SVG_TEMPLATES.put(templateFilename, templateSvg);
			}
		}
		// Read outside the lock; the entry was put while the lock was held by this or an earlier
		// call.
		return CACHED_SVG_TEMPLATES.get(templateFilename);
	}

	/** Replaces all occurrences of placeholders in the SVG template. */
	protected String replacePlaceholders(String svgTemplate, Map<String, String> replacements) {
		// Every placeholder found in the template is replaced, and one without a supplied value
		// becomes the empty string.
		Matcher matcher = PLACEHOLDER_PATTERN.matcher(svgTemplate);
		StringBuffer buffer = new StringBuffer();
		Set<String> successfulReplacements = new HashSet<>();

		while (matcher.find()) {
			String replacement = "";

			String templateVariableName = matcher.group(1);
			if (replacements.containsKey(templateVariableName)) {
				replacement = replacements.get(templateVariableName);
				successfulReplacements.add(templateVariableName);
			}

			// Values are inserted literally, so '$' and '\' must not be interpreted
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
		}

		// Each supplied key must appear in the template at least once; otherwise the unused keys
		// are listed and no badge is produced.
		if (replacements.size() != successfulReplacements.size()) {
			String missingTemplateVariables = replacements.keySet().stream()
					.filter(element -> !successfulReplacements.contains(element)).collect(Collectors.joining(", "));
			throw new IllegalStateException("Could not replace [" + missingTemplateVariables + "] of "
					+ replacements.size() + " template replacements.");
		}

		// Copies the text after the last placeholder; it runs only once the key check has passed.
		matcher.appendTail(buffer);

		return buffer.toString();
	}

	/** Computes the width (in px) a given text would take up when rendered */
	protected static int computeTextWidth(String text) {
		// Antialiased, fractional-metrics context, so widths come from unhinted glyph advances.
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		Rectangle2D textRectangle = FONT.getStringBounds(text, frc);
		// Rounded up so text is never clipped, e.g. 41.2 px becomes 42.
		return (int) Math.ceil(textRectangle.getWidth());
	}

	/**
	 * Generates an SVG rectangle path programmatically
	 *
	 * @param startX
	 *            the x-coordinate where the rectangle should start
	 * @param width
	 *            the width of the rectangle
	 */
	protected static String svgRectanglePath(int startX, int width) {
		// Closed path with a fixed height of 20, e.g. (10, 30) gives "M10 0 h30 v20 h-30 z".
		return "M" + startX + " 0 h" + width + " v20 h-" + width + " z";
	}

	/** Returns the error badge. */
	public static String readErrorBadge() throws InternalServiceException {
		// Read fresh on every call and not cached, unlike the templates.
		try {
			return FileSystemUtils.readFile(BundleContext.getInstance().getResourceAsFile("error-badge.svg"));
		} catch (IOException e) {
			throw new InternalServiceException("Could not load error badge", e);
		}
	}
}
