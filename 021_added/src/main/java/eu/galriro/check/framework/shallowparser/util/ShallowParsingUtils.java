package eu.galriro.check.framework.shallowparser.util;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility constants and methods for shallow parsing.
 */
public final class ShallowParsingUtils {

	/**
	 * Marks log entries that report problems found while shallow parsing an
	 * element (the parse log), so they can be told apart from other log entries.
	 */
	public static final Marker PARSE_LOG_ENTRY_MARKER = MarkerManager.getMarker("parse-log-entry");

	/** Not instantiable. */
	private ShallowParsingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
