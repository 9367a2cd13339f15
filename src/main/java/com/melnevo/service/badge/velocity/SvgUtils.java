package com.melnevo.service.badge.velocity;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Util class to handle SVG specifics and font computation. */
public class SvgUtils {

	/**
	 * The list of fonts to try for. If the first one is not available the
	 * second one is used and so on.
	 */
	private static final List<String> DESIRED_FONTS = Arrays.asList("DejaVu Sans", "Verdana", "Geneva");

	/**
	 * Computes the text width based on the font to be used, with an
	 * anti-aliased and fractional-metrics {@link FontRenderContext}.
	 */
	public static int computeTextWidth(String text) {
		// Identity transform, anti-aliasing and fractional metrics on; changing these alters
		// measured widths and thus every segment position.
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);

		Rectangle2D r = determineFont().getStringBounds(text, frc);
		// Rounded up so the text never overflows its segment: a width of 30.2 becomes 31.
		return (int) Math.ceil(r.getWidth());
	}

	/** Determines which font should be used. */
	public static Font determineFont() {
		// Queries the installed fonts on every call, so each measured segment pays this lookup.
		Set<String> fontNames = CollectionUtils
				.asHashSet(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		for (String desiredFont : DESIRED_FONTS) {
			if (fontNames.contains(desiredFont)) {
				return new Font(desiredFont, Font.PLAIN, 12);
			}
		}
		// Falls back to the logical sans-serif font when none of the preferred families is
		// installed, so widths can differ between machines.
		return new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	}
}
