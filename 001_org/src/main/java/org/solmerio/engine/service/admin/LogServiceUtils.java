package org.solmerio.engine.service.admin;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.index.ShortServiceLog;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.predicate.IPredicate;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for easier implementation of services supporting logs.
 */
public class LogServiceUtils {

	/** The project ID used in maintenance jobs. */
	private static final String MAINTENANCE_PROJECT_ID = "##maintenance##";

	/** Option to select all projects. */
	public static final String ALL_PROJECTS = "All Projects";

	/** Options to select all maintenance projects. */
	public static final String MAINTENANCE_PROJECTS = "Maintenance Jobs";

	/** Parameter name for minimum severity. */
	public static final String MIN_SEVERITY_PARAMETER = "min-severity";

	/** Parameter for project. */
	public static final String PROJECT_PARAMETER = "project";

	/** Returns predicate for filter on project for worker log. */
	public static IPredicate<ShortWorkerLog> getWorkerLogProjectFilterPredicate(
			final String project) {
		// This is an exact, case-sensitive match on the project name. A null project matches no
		// entry.
		return new IPredicate<ShortWorkerLog>() {

			/** {@inheritDoc} */
			@Override
			public boolean isContained(ShortWorkerLog element) {
				return element.getProjectName().equals(project);
			}
		};
	}

	/** Returns predicate for filter on project for service log. */
	public static IPredicate<ShortServiceLog> getServiceLogProjectFilterPredicate(
			final String project) {
		return new IPredicate<ShortServiceLog>() {
			/** {@inheritDoc} */
			@Override
			public boolean isContained(ShortServiceLog element) {
				// This is a substring match on the request target, so project "ab" also matches
				// targets containing "p/abc".
				return element.getTarget().contains("p/" + project);
			}
		};
	}

	/** Returns the minimum log level set by the user. */
	public static ELogLevel getMinLogLevel(HttpQuery query)
			throws ServiceException {
		// If the parameter is missing, INFO is used.
		String minSeverity = query.getStringParameter(MIN_SEVERITY_PARAMETER);
		if (minSeverity != null) {
			// Matching is case-insensitive. An unknown value is reported as not found instead of
			// falling back to a default.
			ELogLevel minLogLevel = EnumUtils.valueOfIgnoreCase(ELogLevel.class,
					minSeverity);
			if (minLogLevel == null) {
				throw new ServiceNotFoundException("Unknown log level: "
						+ minSeverity);
			}
			return minLogLevel;
		}
		return ELogLevel.INFO;
	}

	/**
	 * Returns the project name set by the user, the maintenance project ID for
	 * maintenance jobs, or <code>null</code> if all projects should be listed.
	 */
	public static String getProject(HttpQuery query) {
		String project = query.getStringParameter(PROJECT_PARAMETER);

		// The "Maintenance Jobs" option is checked first and is mapped to the internal project ID
		// that maintenance jobs log under.
		if (!StringUtils.isEmpty(project)
				&& project.equals(MAINTENANCE_PROJECTS)) {
			return MAINTENANCE_PROJECT_ID;
		}

		// A missing or empty value, or "All Projects", becomes null, which callers treat as no
		// project filter.
		if (StringUtils.isEmpty(project) || project.equals(ALL_PROJECTS)) {
			project = null;
		}
		return project;
	}
}
