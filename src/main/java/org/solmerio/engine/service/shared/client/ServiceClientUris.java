package org.solmerio.engine.service.shared.client;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.version.Version;

/**
 * Contains methods for building service call URIs for all service client
 * implementations. Options can be provided either as (key, value) pairs or
 * using a {@link ListMap}.
 */
public class ServiceClientUris {

	/**
	 * Name of the "recursive" parameter. This can be used as option name for
	 * the {@link #getProject(String, ServerDetails, Version, PublicProjectId, String, ListMap)} method like so:
	 * getProject(..., Pair.createPair(RECURSIVE_PARAMETER, Boolean.toString(true))).
	 */
	public static final String RECURSIVE_PARAMETER = "recursive";

	/**
	 * Name of the "baseline" parameter. This can be used as option name for
	 * e.g. {@link #getProject(String, ServerDetails, Version, PublicProjectId, String, ListMap)} like so:
	 * getProject(..., Pair.createPair(BASELINE_PARAMETER, CommitDescriptor.toServiceCallFormat())).
	 */
	public static final String BASELINE_PARAMETER = "baseline";

	/**
	 * Name of the "include-changed-code-findings" parameter. This can be used as option name for the
	 * {@link #getProject(String, ServerDetails, Version, PublicProjectId, String, ListMap)} method like so:
	 * getProject(..., Pair.createPair(INCLUDE_CHANGED_CODE_FINDINGS_PARAMETER, Boolean.toString(true))).
	 */
	public static final String INCLUDE_CHANGED_CODE_FINDINGS_PARAMETER = "include-changed-code-findings";

	/**
	 * Name of the "only-changed-code-findings" parameter. This can be used as option name for the
	 * {@link #getProject(String, ServerDetails, Version, PublicProjectId, String, ListMap)} method like so:
	 * getProject(..., Pair.createPair(ONLY_CHANGED_CODE_FINDINGS_PARAMETER, Boolean.toString(true))).
	 */
	public static final String ONLY_CHANGED_CODE_FINDINGS_PARAMETER = "only-changed-code-findings";

	/**
	 * Name of the "principal-metric-index" parameter. This can be used as option name for the
	 * {@link #getProject(String, ServerDetails, Version, PublicProjectId, String, ListMap)} method like so:
	 * getProject(..., Pair.createPair(PRINCIPAL_METRIC_INDEX_PARAMETER, Integer.toString(0))).
	 */
	public static final String PRINCIPAL_METRIC_INDEX_PARAMETER = "principal-metric-index";

	/**
	 * Name of the possibly multiple "metric-indexes" parameters. This can be used as option name for the
	 * {@link #getProject(String, ServerDetails, Version, PublicProjectId, String, ListMap)} method like so:
	 * getProject(..., Pair.createPair(METRIC_INDEXES_PARAMETER, Integer.toString(0)))
	 * or like so:
	 * getProject(..., ListMap.of(METRIC_INDEXES_PARAMETER,
	 * 		new String[] { Integer.toString(0), Integer.toString(1) }))
	 */
	public static final String METRIC_INDEXES_PARAMETER = "metric-indexes";

	/**
	 * Name of the "boundaries" parameter. This can be used as option name for
	 * the {@link ServiceClientUris#getProject(String, ServerDetails, Version, PublicProjectId, String, ListMap)}
	 * method like so:
	 *
	 * getProject(..., Pair.createPair(BOUNDARY_PARAMETER, boundaryName)).
	 *
	 * Note that the parameter must be repeated for *each* element of the boundary. So for a boundary with
	 * three elements it looks like this:
	 *
	 * getProject(..., ListMap.of(BOUNDARY_PARAMETER, "My boundary 1", BOUNDARY_PARAMETER, "boundary 1.x",
	 * BOUNDARY_PARAMETER, "boundary 1.x.a", BOUNDARY_PARAMETER, "boundary 1.x.b"))
	 */
	public static final String BOUNDARY_PARAMETER = "boundaries";

	/** Name of the timestamp parameter. */
	public static final String TIMESTAMP_PARAMETER_NAME = "t";

	/** Private constructor. */
	private ServiceClientUris() {
		// empty
	}

	/**
	 * Creates the URI for a global service call, e.g. getProjects or resetAll.
	 */
	public static String getGlobal(String serviceName, ServerDetails serverDetails, Pair<?, ?>... options) {
		return getGlobal(serviceName, serverDetails, ListMap.fromNonEmptyPairs(options));
	}

	/**
	 * Creates the URI for a global service call, e.g. getProjects or resetAll.
	 */
	public static String getGlobal(String serviceName, ServerDetails serverDetails, Version melnevoVersion,
			Pair<?, ?>... options) {
		return getGlobal(serviceName, serverDetails, melnevoVersion, ListMap.fromNonEmptyPairs(options));
	}

	/**
	 * Creates the URI for a global service call, e.g. getProjects or resetAll.
	 */
	public static String getGlobal(String serviceName, ServerDetails serverDetails, Version melnevoVersion,
			ListMap<String, String> options){
		return StringUtils.ensureEndsWith(serverDetails.getUrl(), "/") + "api/v" + melnevoVersion + "/" +
				serviceName + createOptionString(options);
	}

	/**
	 * Creates the URI for a global service call, e.g. getProjects or resetAll.
	 */
	public static String getGlobal(String serviceName, ServerDetails serverDetails, ListMap<String, String> options) {
		return StringUtils.ensureEndsWith(serverDetails.getUrl(), "/") + "api/" + serviceName
				+ createOptionString(options);
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			PublicProjectId projectId, Pair<?, ?>... options) {
		return getProject(serviceName, serverDetails, projectId,
				ListMap.fromNonEmptyPairs(options));
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			Version melnevoVersion, PublicProjectId projectId, Pair<?, ?>... options) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId,
				ListMap.fromNonEmptyPairs(options));
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			PublicProjectId projectId, ListMap<String, String> options) {
		return getProject(serviceName, serverDetails, projectId, "", options);
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			Version melnevoVersion, PublicProjectId projectId, ListMap<String, String> options) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId, "", options);
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			PublicProjectId projectId, UniformPath uniformPath, Pair<?, ?>... options) {
		return getProject(serviceName, serverDetails, projectId, uniformPath.toString(), options);
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			Version melnevoVersion, PublicProjectId projectId, UniformPath uniformPath, Pair<?, ?>... options) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId, uniformPath.toString(), options);
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			PublicProjectId projectId, String uniformPath, Pair<?, ?>... options) {
		return getProject(serviceName, serverDetails, projectId, uniformPath,
				ListMap.fromNonEmptyPairs(options));
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			Version melnevoVersion, PublicProjectId projectId, String uniformPath, Pair<?, ?>... options) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId, uniformPath,
				ListMap.fromNonEmptyPairs(options));
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			PublicProjectId projectId, UniformPath uniformPath, ListMap<String, String> options) {
		return getProject(serviceName, serverDetails, projectId, uniformPath.toString(), options);
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			Version melnevoVersion, PublicProjectId projectId, UniformPath uniformPath, ListMap<String, String> options) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId, uniformPath.toString(), options);
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			PublicProjectId projectId, String uniformPath, ListMap<String, String> options) {
		return StringUtils.ensureEndsWith(serverDetails.getUrl(), "/") + "api/projects/" + projectId + "/"
				+ serviceName + "/" + UrlUtils.encodePathSegment(uniformPath) + createOptionString(options);
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			Version melnevoVersion, PublicProjectId projectId, String uniformPath, ListMap<String, String> options) {
		return StringUtils.ensureEndsWith(serverDetails.getUrl(), "/")
				+ "api/v" + melnevoVersion + "/projects/" + projectId + "/" + serviceName + "/" +
				UrlUtils.encodePathSegment(uniformPath) + createOptionString(options);
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			String projectId, Pair<?, ?>... options) {
		return getProject(serviceName, serverDetails, projectId,
				ListMap.fromNonEmptyPairs(options));
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			Version melnevoVersion, String projectId, Pair<?, ?>... options) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId,
				ListMap.fromNonEmptyPairs(options));
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			String projectId, ListMap<String, String> options) {
		return getProject(serviceName, serverDetails, projectId, "", options);
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			Version melnevoVersion, String projectId, ListMap<String, String> options) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId, "", options);
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			String projectId, UniformPath uniformPath, Pair<?, ?>... options) {
		return getProject(serviceName, serverDetails, projectId, uniformPath.toString(), options);
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			Version melnevoVersion, String projectId, UniformPath uniformPath, Pair<?, ?>... options) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId, uniformPath.toString(), options);
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			String projectId, String uniformPath, Pair<?, ?>... options) {
		return getProject(serviceName, serverDetails, projectId, uniformPath,
				ListMap.fromNonEmptyPairs(options));
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			Version melnevoVersion, String projectId, String uniformPath, Pair<?, ?>... options) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId, uniformPath,
				ListMap.fromNonEmptyPairs(options));
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			String projectId, UniformPath uniformPath, ListMap<String, String> options) {
		return getProject(serviceName, serverDetails, projectId, uniformPath.toString(), options);
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			Version melnevoVersion, String projectId, UniformPath uniformPath, ListMap<String, String> options) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId, uniformPath.toString(), options);
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			String projectId, String uniformPath, ListMap<String, String> options) {
		return StringUtils.ensureEndsWith(serverDetails.getUrl(), "/") + "api/projects/"
				+ UrlUtils.encodePathSegment(projectId) + "/" + serviceName + "/" +
				UrlUtils.encodePathSegment(uniformPath) + createOptionString(options);
	}

	/**
	 * Creates the URI for a project-related service call, e.g.
	 * getTaskList.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
			Version melnevoVersion, String projectId, String uniformPath, ListMap<String, String> options) {
		return StringUtils.ensureEndsWith(serverDetails.getUrl(), "/")
				+ "api/v" + melnevoVersion + "/projects/"
				+ UrlUtils.encodePathSegment(projectId) + "/" +
				serviceName + "/" + UrlUtils.encodePathSegment(uniformPath) + createOptionString(options);
	}

	/**
	 * Creates the given request options as query string. Can only be used for encoded options (i.e. single-valued),
	 * if you require multiple arguments use {@link #createOptionString(ListMap)} instead
	 * (as an alternative {@code ListMap.of(key1, value1, key1, value2, key2, value3)} can be used).
	 */
	public static String createOptionString(String... parametersAndValues) {
		return createOptionString(ListMap.of(parametersAndValues));
	}

	/** Creates the given request options as query string. */
	private static String createOptionString(ListMap<String, String> options) {
		StringBuilder sb = new StringBuilder();
		if (options != null) {
			String separator = "?";
			for (String option : options.getKeys()) {
				List<String> values = options.getCollection(option);
				for (String value : values) {
					value = UrlUtils.encodeQueryParameter(value);
					sb.append(separator).append(option).append('=').append(value);
					separator = "&";
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Creates query parameter from the given commit descriptor that can be used in service calls.
	 * Returns null if the commit descriptor is null.
	 */
	public static Pair<String, String> createCommitDescriptorOption(CommitDescriptor commitDescriptor) {
		if(commitDescriptor == null){
			return null;
		}

		return Pair.createPair(TIMESTAMP_PARAMETER_NAME, commitDescriptor.toServiceCallFormat());
	}

	/**
	 * URIs of the legacy service API, which older servers offer and newer ones keep for older clients: global
	 * services are at {@code <server>/<service>/}, project services at {@code <server>/p/<project>/<service>/},
	 * followed by the uniform path (each segment encoded) and the options.
	 */
	public static class Legacy {

		/** Private constructor. */
		private Legacy() {
			// empty
		}

		/** Creates the URI for a legacy global service call. */
		public static String getGlobal(String serviceName, ServerDetails serverDetails, Pair<?, ?>... options) {
			return getGlobal(serviceName, serverDetails, ListMap.fromNonEmptyPairs(options));
		}

		/** Creates the URI for a legacy global service call. */
		public static String getGlobal(String serviceName, ServerDetails serverDetails,
				ListMap<String, String> options) {
			return StringUtils.ensureEndsWith(serverDetails.getUrl(), "/") + serviceName + "/"
					+ createOptionString(options);
		}

		/** Creates the URI for a legacy project service call. */
		public static String getProject(String serviceName, ServerDetails serverDetails, String projectId,
				Pair<?, ?>... options) {
			return getProject(serviceName, serverDetails, projectId, "", options);
		}

		/** Creates the URI for a legacy project service call on the given uniform path. */
		public static String getProject(String serviceName, ServerDetails serverDetails, String projectId,
				String uniformPath, Pair<?, ?>... options) {
			return getProject(serviceName, serverDetails, projectId, uniformPath,
					ListMap.fromNonEmptyPairs(options));
		}

		/** Creates the URI for a legacy project service call on the given uniform path. */
		public static String getProject(String serviceName, ServerDetails serverDetails, String projectId,
				String uniformPath, ListMap<String, String> options) {
			StringBuilder uri = new StringBuilder(StringUtils.ensureEndsWith(serverDetails.getUrl(), "/"));
			uri.append("p/").append(UrlUtils.encodePathSegment(projectId)).append('/').append(serviceName)
					.append('/');
			String separator = "";
			for (String segment : uniformPath.split("/")) {
				if (!segment.isEmpty()) {
					uri.append(separator).append(UrlUtils.encodePathSegment(segment));
					separator = "/";
				}
			}
			return uri + createOptionString(options);
		}
	}
}
