package org.solmerio.engine.core.driver;

import java.io.IOException;

/** Utility methods for the driver. */
public final class DriverUtils {

	/** The prefix of a block expression. */
	private static final String BLOCK_EXPRESSION_PREFIX = "#!";

	/** Utility class. */
	private DriverUtils() {
	}

	/**
	 * Parses a block expression, i.e. a line {@code #!<processor name>} that names the processor
	 * a trigger runs, and returns the processor name.
	 *
	 * @throws IOException
	 *             if the line is no block expression.
	 */
	public static String parseBlockExpression(String line) throws IOException {
		String trimmedLine = line.trim();
		if (!trimmedLine.startsWith(BLOCK_EXPRESSION_PREFIX)) {
			throw new IOException("Expected block expression starting with " + BLOCK_EXPRESSION_PREFIX + " but got: "
					+ line);
		}
		String name = trimmedLine.substring(BLOCK_EXPRESSION_PREFIX.length()).trim();
		if (name.isEmpty() || name.contains(" ") || name.contains("\t")) {
			throw new IOException("Invalid block name in block expression: " + line);
		}
		return name;
	}
}
