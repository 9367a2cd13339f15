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

/**
 * Subclasses fill placeholder values for one data object and name an SVG template; this class
 * substitutes them and measures text widths.
 */
public abstract class BadgeCreatorBase<T> {

	/** Pattern that matches placeholders of the form ${name} */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{(.+?)\\}");

	/**
	 * Shared by every instance and subclass and cleared on each call; createBadge holds its lock so
	 * badges are built one at a time.
	 */
	private static final Map<String, String> PLACEHOLDER_REPLACEMENTS_MAP = new HashMap<>();

	/**
	 * Resolved once when the class loads; all width calculations use this one font.
	 */
	private static Font font = SvgUtils.determineFont();

	/**
	 * Templates are read from disk once and kept for the life of the process, so edits to a
	 * template file need a restart to show. The HashMap is not synchronized.
	 */
	private static final Map<String, String> CACHED_SVG_TEMPLATES = new HashMap<>();

	/**
	 * Returns an SVG string for an image to present the properties of one project
	 */
	public String createBadge(T dataObject) throws IOException {
		// Clearing first keeps values from the previous badge from leaking into this one or
		// tripping the missing-placeholder check.
		synchronized (PLACEHOLDER_REPLACEMENTS_MAP) {
			PLACEHOLDER_REPLACEMENTS_MAP.clear();
			this.putPlaceholderValues(dataObject);
			return this.replacePlaceholders(getSvgTemplate(dataObject));
		}
	}

	private String getSvgTemplate(T dataObject) throws IOException {
		String templateFilename = getTemplateName(dataObject);
		if (!CACHED_SVG_TEMPLATES.containsKey(templateFilename)) {
			String templateSvg = FileSystemUtils
					.readFile(BundleContext.getInstance().getResourceAsFile(templateFilename));
			CACHED_SVG_TEMPLATES.put(templateFilename, templateSvg);
		}
		return CACHED_SVG_TEMPLATES.get(templateFilename);
	}

	protected void putPlaceholderValue(String placeholder, String replacement) {
		PLACEHOLDER_REPLACEMENTS_MAP.put(placeholder, replacement);
	}

	/**
	 * Extracts the variable names from the svg template file and and replaces them with the values in the placeholder
	 * replacements map
	 */
	protected String replacePlaceholders(String svgTemplate) throws IOException {
		Matcher matcher = PLACEHOLDER_PATTERN.matcher(svgTemplate);
		// StringBuffer is used because the appendReplacement overload taking a StringBuilder only
		// exists from Java 9 on.
		StringBuffer buffer = new StringBuffer();
		Set<String> successfulReplacements = new HashSet<>();

		while (matcher.find()) {
			// A template variable with no value is replaced by the empty string rather than left
			// as ${name}.
			String replacement = "";
			String templateVariableName = matcher.group(1);

			if (PLACEHOLDER_REPLACEMENTS_MAP.containsKey(templateVariableName)) {
				replacement = PLACEHOLDER_REPLACEMENTS_MAP.get(templateVariableName);
				successfulReplacements.add(templateVariableName);
			}

			// Quoting stops '$' or '\' inside a value from being read as group references.
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
		}

		// The rule runs one way only: every supplied value must appear in the template, but
		// template variables without values are allowed.
		if (PLACEHOLDER_REPLACEMENTS_MAP.size() != successfulReplacements.size()) {
			String missingTemplateVariables = PLACEHOLDER_REPLACEMENTS_MAP.keySet().stream()
					.filter(element -> !successfulReplacements.contains(element)).collect(Collectors.joining(", "));
			throw new IllegalStateException(
					"Could not replace [" + missingTemplateVariables + "] of "
							+ PLACEHOLDER_REPLACEMENTS_MAP.size() + " template replacements."
			);
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	protected abstract void putPlaceholderValues(T dataObject);

	protected abstract String getTemplateName(T dataObject);

	/**
	 * Takes an text and returns an result how much width (in pixels) this text would require in a graphic image
	 */
	protected static int computeTextWidth(String text) {
		// FontRenderContext is needed for catching font specific details, like
		// anti aliasing
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		// Width is measured with the font, not in the SVG renderer, so the result only matches the
		// displayed badge if that font is used.
		Rectangle2D textRectangle = font.getStringBounds(text, frc);

		// Math.ceil is needed, because casting to int may round down
		return (int) Math.ceil(textRectangle.getWidth());
	}

	/**
	 * Assembles the svg code for a path with given start X and the width.
	 *
	 * @param startX
	 *            the begin of the rectangle in the graphic image
	 * @param width
	 *            the amount of pixels the rectangle will cover
	 */
	protected static String svgRectanglePath(int startX, int width) {
		// Draws a 20-pixel-high rectangle: for startX 10 and width 40 the path is "M10 0 h40 v20
		// h-40 z".
		return "M" + startX + " 0 h" + width + " v20 h-" + width + " z";
	}

	/**
	 * Reads the fallback svg-file when an error occurs
	 *
	 * @throws InternalServiceException
	 *             in case of errors while reading file
	 */
	public static String readErrorBadge() throws InternalServiceException {
		try {
			// Unlike the normal templates this file is not cached and is read on every call.
			return FileSystemUtils.readFile(BundleContext.getInstance().getResourceAsFile("error-badge.svg"));
		} catch (IOException e) {
			throw new InternalServiceException("Could not load error badge", e);
		}
	}
}
