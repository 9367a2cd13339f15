package eu.galriro.check.cpp;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Parses C/C++ integer literals: decimal, octal ({@code 017}), hexadecimal
 * ({@code 0x1F}) and binary ({@code 0b101}), with optional digit separators
 * ({@code '}) and suffixes ({@code u}, {@code l}, {@code ll}, ...).
 */
public final class CppIntegerLiteralParser {

	/** The form of an integer literal. */
	private static final Pattern INTEGER = Pattern.compile(
			"(0[xX][0-9a-fA-F']+|0[bB][01']+|[0-9][0-9']*)([uU](ll|LL|l|L)?|(ll|LL|l|L)[uU]?)?");

	/** Not instantiable. */
	private CppIntegerLiteralParser() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the text is an integer literal. */
	public static boolean isInteger(String text) {
		return INTEGER.matcher(text.strip()).matches();
	}

	/**
	 * Returns the value of the integer literal.
	 *
	 * @throws NumberFormatException
	 *             if the text is no integer literal or its value does not fit an
	 *             int.
	 */
	public static int parse(String text) {
		String literal = text.strip().replace("'", "");
		if (!isInteger(literal)) {
			throw new NumberFormatException("No integer literal: " + text);
		}
		String digits = literal.replaceAll("[uUlL]+$", "");
		if (digits.startsWith("0x") || digits.startsWith("0X")) {
			return Integer.parseInt(digits.substring(2), 16);
		}
		if (digits.startsWith("0b") || digits.startsWith("0B")) {
			return Integer.parseInt(digits.substring(2), 2);
		}
		if (digits.length() > 1 && digits.startsWith("0")) {
			return Integer.parseInt(digits.substring(1), 8);
		}
		return Integer.parseInt(digits);
	}
}
