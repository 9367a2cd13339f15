/*
 * Answers a project-scoped GET with the resource type of the target path. When the children
 * parameter is true, it instead returns a map of the types of that path's direct children. Issue
 * metric paths are answered by the issue metric index. All other paths go through the container
 * index that the base class picks for the path. A single-resource lookup that gives UNKNOWN under
 * a history option other than the default branch head is retried once against that head. The
 * children query has no such fallback.
 */
package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Map;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Finds the type of one or several resources.
 */
@ASolmeRioService(id = "resource-type", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the type of a resource.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String|Map<String, String>", description = "Returns the type of the uniform path given after the slash as an "
		+ "EResourceType"
		+ " or the types of the children of the uniform path.")
@ASolmeRioServiceParameterDoc(name = ResourceTypeService.CHILDREN_PARAMETER, required = false, methods = EHttpMethod.GET, description = "If this parameter is true, the type of all children of the given uniform path is"
		+ " returned instead. For children that are containers,"
		+ " this will be the type of their "
		+ "deepestRelativePathWithMoreThanOneChild.")
public class ResourceTypeService extends ResourceServiceBase {

	/** The parameter key that turns this into a children type query */
	public static final String CHILDREN_PARAMETER = "children";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive) throws StorageException {
		boolean fetchChildTypes = query.getBooleanParameter(CHILDREN_PARAMETER);

		// Issue metric paths skip the container index and ignore the history option. They read the
		// issue metric index instead.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			if (fetchChildTypes) {
				return openIssueMetricIndex().getChildResourceTypesForPath(uniformPath);
			}
			return openIssueMetricIndex().getResourceTypeForPath(uniformPath);
		}

		ContainerIndex index = openContainerIndex(uniformPath, historyAccessOption);
		if (fetchChildTypes) {
			return getChildTypes(uniformPath, index);
		}
		EResourceType resourceType = index.getResourceType(uniformPath);

		// If the resource is unknown, fall back to the head of the default branch.
		HistoryAccessOption defaultBranchHead = readDefaultBranchHead();
		// The equality check skips a second, identical lookup when the query already targeted the
		// default branch head. The fallback result is returned as is, even if it is also UNKNOWN.
		if (resourceType == EResourceType.UNKNOWN && !historyAccessOption.equals(defaultBranchHead)) {
			ContainerIndex latestIndex = openContainerIndex(uniformPath, defaultBranchHead);

			return latestIndex.getResourceType(uniformPath);
		}
		return resourceType;
	}

	/**
	 * Collects the direct children of the resource with the given uniform path and
	 * returns their types. Returns an empty map if the resource is not found.
	 */
	private static Map<String, EResourceType> getChildTypes(String uniformPath, ContainerIndex index)
			throws StorageException {
		ContainerInfo parentInfo = index.getValue(uniformPath);
		// A parent missing from the index gives an empty map rather than null.
		if (parentInfo == null) {
			return CollectionUtils.emptyMap();
		}
		// The types of all children are fetched in one batch call, and the returned pairs are
		// converted to a map.
		return index.getResourceTypes(new ArrayList<>(parentInfo.getChildren())).toMap();
	}
}
