package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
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
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides information about individual resources, i.e., information that is
 * stored in the {@link ContainerInfo} object associated with the resource.
 */
@ASolmeRioService(id = "dir", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the resource/directory information for a resource or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ContainerInfo or List<"
		+ "ContainerInfo>", description = "Returns the directory record for the resource provided after the slash. "
				+ "For recursive queries, returns a list with all records of directories found in the sub-tree.")
@ASolmeRioServiceParameterDoc(name = ResourceInfoService.FOLDER_TYPE_PARAMETER, required = false, methods = EHttpMethod.GET, description = "This parameter specifies the type of the folder which is either '-code-' or '-architectures-' or empty. If it is empty, all folders will be returned.")
public class ResourceInfoService extends ResourceServiceBase {

	/** The used parameter name to determine if code or architecture is needed */
	public static final String FOLDER_TYPE_PARAMETER = "folder-type";

	/** The value that the query has to send, to indicate that code is needed */
	public static final String FOLDER_TYPE_CODE = "-code-";

	/** The value that the query has to send, to indicate that architecture is needed */
	public static final String FOLDER_TYPE_ARCHITECTURES = "-architectures-";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
								  HistoryAccessOption historyAccessOption, boolean recursive) throws StorageException {
		// Issue metric paths are answered entirely by the issue metric index. The folder-type
		// filter and the recursive flag have no effect for them.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return openIssueMetricIndex().getContainerInfoForPath(uniformPath);
		}

		ContainerIndex index = openContainerIndex(uniformPath, historyAccessOption);
		String folderType = query.getStringParameter(FOLDER_TYPE_PARAMETER);
		if (!recursive) {
			ContainerInfo container = index.getValue(uniformPath);
			// Only the root (the empty path) gets a placeholder container. Any other unknown path
			// returns null, which process passes on to serialization.
			if (container == null && StringUtils.isEmpty(uniformPath)) {
				// in case we query the root and have no data, we return an empty
				// container
				container = new ContainerInfo("");
			} else if (container == null) {
				// resource not found
				return null;
			}
			removeChildrenOfOtherFolderTypes(container, folderType);
			return container;
		}
		// Recursive queries return the values of all entries whose key starts with the path, with
		// no existence check for the path itself.
		List<ContainerInfo> containerList = index.getEntriesStartingWith(uniformPath)
				.extractSecondList();
		removeChildrenOfOtherFolderTypes(containerList, folderType);
		return containerList;
	}

	/**
	 * Delete the children of other folder types based on the folderType parameter
	 */
	private static void removeChildrenOfOtherFolderTypes(List<ContainerInfo> containerList, String folderType) {
		for (ContainerInfo container : containerList) {
			removeChildrenOfOtherFolderTypes(container, folderType);
		}
	}

	/**
	 * Delete the children of other folder types based on the folderType parameter
	 */
	private static void removeChildrenOfOtherFolderTypes(ContainerInfo container, String folderType) {
		// An absent or empty folder type leaves all children in place.
		if (StringUtils.isEmpty(folderType)) {
			return;
		}
		// "-code-" removes children with the architecture prefix, "-architectures-" removes the
		// other children. Any other value keeps every child.
		boolean filterArchitecturePaths = "-code-".equals(folderType);
		boolean filterCodePaths = "-architectures-".equals(folderType);
		// Iterates over a copy because deleteChild changes the container's children while the loop
		// runs.
		for (String childPath : new ArrayList<>(container.getChildren())) {
			boolean isArchitecturePath = childPath.startsWith(UniformPath.EType.ARCHITECTURE.getPrefix());
			if (isArchitecturePath ? filterArchitecturePaths : filterCodePaths) {
				container.deleteChild(childPath);
			}
		}
	}
}
