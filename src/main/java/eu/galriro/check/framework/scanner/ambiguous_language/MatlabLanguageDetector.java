package eu.galriro.check.framework.scanner.ambiguous_language;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Detects whether a text likely is MATLAB code. Used to tell MATLAB from
 * Objective-C for files with the extension {@code .m}.
 */
/* package */ final class MatlabLanguageDetector {

	/**
	 * Lines typical for MATLAB but not for C-like languages: comment lines
	 * starting with {@code %}, function definitions such as
	 * {@code function [a, b] = f(x)} and block ends written as a lone
	 * {@code end}.
	 */
	private static final Pattern MATLAB_LINE_PATTERN = Pattern.compile(
			"^[ \\t]*(%.*|function\\s+(\\[[^\\]]*\\]\\s*=\\s*|\\w+\\s*=\\s*)?\\w+.*|end[ \\t]*;?[ \\t]*)$",
			Pattern.MULTILINE);

	/** Not instantiable. */
	private MatlabLanguageDetector() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the given content contains code that is likely MATLAB. */
	public static boolean containsLikelyMatlabCode(String content) {
		return MATLAB_LINE_PATTERN.matcher(content).find();
	}
}
