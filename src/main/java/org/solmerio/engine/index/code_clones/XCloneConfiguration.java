package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.code_clones.constraint.ICloneClassConstraint;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration of cross clone detection (XClones): when the JVM option {@value #PREFIXES_PROPERTY} lists uniform
 * path prefixes (separated by commas) that each denote one code base, only clone classes with clones in at least
 * two of these code bases are reported.
 */
public final class XCloneConfiguration {

	/** The JVM option listing the path prefixes of the code bases. */
	public static final String PREFIXES_PROPERTY = "com.melnevo.xclone-path-prefixes";

	/** Utility class. */
	private XCloneConfiguration() {
	}

	/** Returns the cross clone constraint, or {@code null} if cross clone detection is not configured. */
	public static ICloneClassConstraint createXCloneConstraint(ISolmeRioLogger logger) {
		String prefixesValue = System.getProperty(PREFIXES_PROPERTY);
		if (StringUtils.isEmpty(prefixesValue)) {
			return null;
		}
		List<String> prefixes = new ArrayList<>();
		for (String prefix : prefixesValue.split(",")) {
			if (!prefix.trim().isEmpty()) {
				prefixes.add(prefix.trim());
			}
		}
		logger.info("Reporting only clones across the code bases " + prefixes);
		return cloneClass -> {
			Set<String> codeBases = new HashSet<>();
			for (Clone clone : cloneClass.getClones()) {
				for (String prefix : prefixes) {
					if (clone.getUniformPath().startsWith(prefix)) {
						codeBases.add(prefix);
					}
				}
			}
			return codeBases.size() >= 2;
		};
	}
}
