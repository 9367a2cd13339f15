package org.solmerio.engine.service.admin;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Exports system information.
 */
@ASolmeRioService(id = "system-info", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Returns system information.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns information about the system.", returnValue = "SystemInfo")
public class SystemInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET is accepted, and the view-system-status permission is checked before any index
		// is opened, so callers without it learn nothing about stored processes.
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkViewSystemStatus();

		SystemInfoIndex index = openGlobalIndex(SystemInfoIndex.class, null);
		// Fragments are grouped by process ID, so each running process becomes one entry in the
		// response. A process with no valid fragment does not appear at all.
		Map<String, List<SystemInfoFragmentBase>> byProcessId = index.getAllValidFragments().stream()
				.collect(Collectors.groupingBy(SystemInfoFragmentBase::getProcessId));

		// An empty map means no valid fragment exists. This is reported as an internal error
		// rather than as an empty list.
		if (byProcessId.isEmpty()) {
			// Reaching this means no valid process has stored any system information.
			throw new InternalServiceException(
					"Could not find any valid processes in the database, probably something went wrong with the system information library. "
							+ "Please have a look at the melnevo.log for further debugging.");
		}

		List<SystemProcessInfo> result = new ArrayList<>();
		// Process IDs are sorted so the response order does not depend on the iteration order of
		// the grouping map.
		for (String processId : CollectionUtils.sort(byProcessId.keySet())) {
			result.add(new SystemProcessInfo(processId, byProcessId.get(processId)));
		}

		return serializeObjectToHttp(result, query);
	}

	/**
	 * The system information related to one process, e.g. the current application.
	 */
	@ExportToJavaScript
	public static class SystemProcessInfo {

		/** The ID of the system process. */
		@JsonProperty("processId")
		private final String processId;

		/**
		 * The information about the process, in different sections (e.g. storage system and system environment are two
		 * sections with information about the system).
		 */
		@JsonProperty("sections")
		private final List<SystemInfoSection> sections;

		/** Constructor. */
		private SystemProcessInfo(String processId, List<SystemInfoFragmentBase> fragments) {
			this.processId = processId;
			// Sections are ordered by fragment order first, with the caption breaking ties.
			// Fragments that share an order value therefore still come out in a fixed sequence.
			this.sections = CollectionUtils.map(
					CollectionUtils.sort(fragments,
							Comparator.comparing(SystemInfoFragmentBase::getFragmentOrder)
									.thenComparing((Function<SystemInfoFragmentBase, String>) SystemInfoFragmentBase::getFragmentCaption)),
					SystemInfoSection::new);
		}
	}

	/**
	 * A single section of system information.
	 */
	@ExportToJavaScript
	public static class SystemInfoSection {

		/**
		 * A caption for the given system information section. This caption is suitable to be shown in texts in the
		 * user interface.
		 */
		@JsonProperty("caption")
		private final String caption;

		/**
		 * The actual information to show; a list of key-value pairs.
		 */
		@JsonProperty("entries")
		private final List<SystemInfoEntry> entries;

		/** Constructor. */
		private SystemInfoSection(SystemInfoFragmentBase fragment) {
			// The caption and the key-value entries both come from one fragment, so each fragment
			// maps to exactly one section.
			caption = fragment.getFragmentCaption();
			entries = fragment.convertToKeyValuePairs();
		}
	}
}
