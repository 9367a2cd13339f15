package com.melnevo.service.badge;

import com.melnevo.service.BundleContext;
import com.melnevo.service.badge.velocity.SvgUtils;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Base class for creating nice-looking SVG badges, mostly used as hyperlinks in
 * reports but may also be incorporated into 3rd party webpages.
 * 
 * To generate a new badge using a stored SVG having dynamic text values, store
 * an SVG file somewhere in SolmeRio's bundles (e.g., in src/main/resources), and
 * then call {@link #createBadge(String, Map)}.
 * 
 * @param <T> the concrete query class
 */
public abstract class BadgeCreatorBase<T> {

	/** Pattern for replacing placeholders in SVG templates. */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{(.+?)\\}");

	private static final String INFO_BADGE_TEMPLATE_FILENAME = "info-badge-template.svg";

	/**
	 * Used by computeTextWidth. It is resolved once when the class loads.
	 */
	private static final Font FONT = SvgUtils.determineFont();

	/**
	 * Guarded by synchronizing on this map itself. Entries are never evicted, so template edits on
	 * disk are ignored until restart.
	 */
	private static final Map<String, String> CACHED_SVG_TEMPLATES = new HashMap<>();

	/**
	 * Creates a badge for the given template (expected to be in SolmeRio's bundle
	 * as seen by {@link BundleContext}) with the given SVG placeholder values.
	 */
	protected String createBadge(String templateFilename, Map<String, String> placeholders)
			throws InternalServiceException {
		return replacePlaceholders(getSvgTemplate(templateFilename), placeholders);
	}

	/** Returns the (cached) content of the SVG template with the given filename. */
	private static String getSvgTemplate(String templateFilename) throws InternalServiceException {
		// The whole check-load-put runs under the lock, so each template is read from disk at most
		// once. A HashMap has no thread safety of its own. A failed load caches nothing, so the
		// next call retries.
		synchronized (CACHED_SVG_TEMPLATES) {
			if (!CACHED_SVG_TEMPLATES.containsKey(templateFilename)) {
				String templateSvg;
				try {
					templateSvg = FileSystemUtils
							.readFile(BundleContext.getInstance().getResourceAsFile(templateFilename));
				} catch (IOException e) {
					throw new InternalServiceException("Could not load SVG template file from disk.", e);
				}
				CACHED_SVG_TEMPLATES.put(templateFilename, templateSvg);
			}
			return CACHED_SVG_TEMPLATES.get(templateFilename);
		}
	}

	/**
	 * Replace the placeholders ({@link #PLACEHOLDER_PATTERN}) with the given
	 * replacement values.
	 */
	protected static String replacePlaceholders(String svgTemplate, Map<String, String> replacements) {
		Matcher matcher = PLACEHOLDER_PATTERN.matcher(svgTemplate);
		StringBuffer buffer = new StringBuffer();
		Set<String> successfulReplacements = new HashSet<>();
		while (matcher.find()) {
			// A placeholder with no entry in the map is not left in the output. It is replaced by
			// an empty string.
			String replacement = "";
			String templateVariableName = matcher.group(1);
			if (replacements.containsKey(templateVariableName)) {
				replacement = replacements.get(templateVariableName);
				successfulReplacements.add(templateVariableName);
			}
			// quoteReplacement is needed because appendReplacement treats '$' and '\' in the value
			// as group references. A value such as "$5" would otherwise throw or insert the wrong
			// text.
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
		}

		// Each supplied key must match at least one placeholder. Unused keys cause an exception,
		// which catches typos in callers. Placeholders with no supplied value are still replaced
		// by an empty string.
		if (replacements.size() != successfulReplacements.size()) {
			String missingTemplateVariables = replacements.keySet().stream()
					.filter(element -> !successfulReplacements.contains(element)).collect(Collectors.joining(", "));
			throw new IllegalStateException("Could not replace [" + missingTemplateVariables + "] of "
					+ replacements.size() + " template replacements.");
		}
		// Copies the text after the last placeholder. It runs only after the check above, so a
		// failed check returns nothing partial.
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	/** Computes the width of the text in pixels for the given font. */
	protected static int computeTextWidth(String text) {
		// Antialiasing and fractional metrics are on, so widths are measured at sub-pixel
		// precision before rounding up.
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		Rectangle2D textRectangle = FONT.getStringBounds(text, frc);
		// Rounded up, never down, so the text always fits. For example, 41.2 becomes 42.
		return (int) Math.ceil(textRectangle.getWidth());
	}

	/**
	 * Returns an SVG string representing a rectangle with the given x offset and
	 * width. The height is fixed to 20 units.
	 */
	protected static String svgRectanglePath(int startX, int width) {
		// Relative SVG path: move to (startX, 0), right by width, down 20, back left, close. For
		// example, (10, 30) gives "M10 0 h30 v20 h-30 z".
		return "M" + startX + " 0 h" + width + " v20 h-" + width + " z";
	}

	/** Creates a 'Not authorized' badge response. */
	public static HttpResult createUnauthorizedBadgeResponse() throws InternalServiceException {
		return createBadgeResponse(getInfoBadge("Not Authorized", "orange"), HttpURLConnection.HTTP_FORBIDDEN);
	}

	/** Creates a 'Error' badge response. */
	public static HttpResult createErrorBadgeResponse() throws InternalServiceException {
		return createBadgeResponse(getInfoBadge("Error", "red"), HttpURLConnection.HTTP_INTERNAL_ERROR);
	}

	/** Creates an "Unknown Issue" badge response with an HTTP response code of 404 (Not Found). */
	public static HttpResult createUnknownIssueBadgeResponse() throws InternalServiceException {
		return createBadgeResponse(getInfoBadge("Unknown Issue", "orange"), HttpURLConnection.HTTP_NOT_FOUND);
	}

	/** Creates a 'Not sufficient rights' badge response. */
	public static HttpResult createInsufficientRightsBadgeResponse() throws InternalServiceException {
		return createBadgeResponse(getInfoBadge("Scant Access", "red"), HttpURLConnection.HTTP_FORBIDDEN);
	}

	private static HttpResult createBadgeResponse(String badgeSvg, int httpStatusCode) {
		return new HttpResult(EMimeType.SVG, badgeSvg).createWithStatusCode(httpStatusCode);
	}

	/**
	 * The info template must contain both the ${text} and ${color} placeholders. Otherwise
	 * replacePlaceholders throws IllegalStateException.
	 */
	private static String getInfoBadge(String text, String color) throws InternalServiceException {
		Map<String, String> replacements = new HashMap<>();

		String svg = getSvgTemplate(INFO_BADGE_TEMPLATE_FILENAME);
		replacements.put("text", text);
		replacements.put("color", color);
		return replacePlaceholders(svg, replacements);
	}
}
