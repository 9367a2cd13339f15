package org.solmerio.engine.commons;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;

/** Utility methods for processors: parsing of parameter values into patterns, encodings and dates. */
public final class CommonUtils {

	/** Utility class. */
	private CommonUtils() {
	}

	/** Compiles the regular expression, reporting a syntax error as {@link SolmeRioException}. */
	public static Pattern compilePattern(String regex) throws SolmeRioException {
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw wrapPatternSyntaxException(e);
		}
	}

	/** Returns a {@link SolmeRioException} describing the syntax error of a regular expression. */
	public static SolmeRioException wrapPatternSyntaxException(PatternSyntaxException e) {
		return new SolmeRioException("Error in regular expression '" + e.getPattern() + "': " + e.getDescription(), e);
	}

	/** Returns the charset of the given name, reporting an unknown name as {@link SolmeRioException}. */
	public static Charset obtainEncoding(String encodingName) throws SolmeRioException {
		try {
			return Charset.forName(encodingName);
		} catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
			throw new SolmeRioException("Unsupported encoding: " + encodingName, e);
		}
	}

	/** Parses the date with the given {@link SimpleDateFormat} pattern, reporting a mismatch as {@link SolmeRioException}. */
	public static Date parseDate(String dateString, String format) throws SolmeRioException {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(format);
			dateFormat.setLenient(false);
			return dateFormat.parse(dateString);
		} catch (ParseException e) {
			throw new SolmeRioException("Date '" + dateString + "' does not have the format " + format, e);
		}
	}

	/** Returns whether the value equals one of the candidates. */
	@SafeVarargs
	public static <T> boolean isOneOf(T value, T... candidates) {
		for (T candidate : candidates) {
			if (Objects.equals(value, candidate)) {
				return true;
			}
		}
		return false;
	}
}
