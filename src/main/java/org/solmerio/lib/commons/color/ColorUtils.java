package org.solmerio.lib.commons.color;

import java.awt.Color;
import java.util.Locale;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for colors: blending and conversion from and to HTML color strings. */
public final class ColorUtils {

	/** Utility class, not to be instantiated. */
	private ColorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the mix of the two colors in which the first color has the given weight (0 to 1) and
	 * the second the rest: weight 1 gives the first color, weight 0 the second. Weights outside
	 * [0, 1] are limited to it.
	 */
	public static Color blend(double weight, Color first, Color second) {
		double w = Math.max(0, Math.min(1, weight));
		return new Color(mix(w, first.getRed(), second.getRed()), mix(w, first.getGreen(), second.getGreen()),
				mix(w, first.getBlue(), second.getBlue()), mix(w, first.getAlpha(), second.getAlpha()));
	}

	/** Returns the weighted mix of the two color components (0 to 255). */
	private static int mix(double weight, int first, int second) {
		return (int) Math.round(weight * first + (1 - weight) * second);
	}

	/** Returns the color as HTML string "#RRGGBB" (upper-case hex digits, alpha ignored). */
	public static String toHtmlString(Color color) {
		return String.format(Locale.ENGLISH, "#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Parses a color given as HTML hex string "#RRGGBB" (the "#" may be left out).
	 *
	 * @throws NumberFormatException
	 *             if the string is no such color
	 */
	public static Color fromString(String color) {
		String hex = color.trim();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		if (hex.length() != 6) {
			throw new NumberFormatException("Not a color of the form #RRGGBB: " + color);
		}
		return new Color(Integer.parseInt(hex, 16));
	}
}
