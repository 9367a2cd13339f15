package org.solmerio.engine.commons.util;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/** Support for the ANT patterns processors take to select files and paths. */
public final class SolmeRioDirectoryScanner {

	/** Utility class. */
	private SolmeRioDirectoryScanner() {
	}

	/**
	 * Converts the ANT pattern to a regular expression matching (as a whole) the paths it selects (see
	 * {@link AntPatternUtils}); an invalid pattern is reported as {@link SolmeRioException}.
	 */
	public static Pattern convertPattern(String antPattern, boolean caseSensitive) throws SolmeRioException {
		try {
			return AntPatternUtils.convertPattern(antPattern, caseSensitive);
		} catch (PatternSyntaxException e) {
			throw new SolmeRioException("Invalid ANT pattern: " + antPattern, e);
		}
	}
}
