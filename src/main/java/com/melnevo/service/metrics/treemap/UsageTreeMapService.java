/*
 * Serves the usage treemap for a GET query. It takes the baseline and end commits from the query's
 * time interval and collects usage info for methods under the query target. It then builds a tree
 * in which each method becomes a child of the node for its uniform path, and lays that tree out to
 * the requested width and height. The result is wrapped together with the highest execution count
 * and the share of methods that were never executed. JSON queries go through the wrapper's own
 * serializer, and all other formats go through the generic object serialization.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.service.usage.UsageServiceBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * Service that returns a usage treemap.
 */
@ASolmeRioService(id = UsageTreeMapService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns a usage treemap. " + "For each method under the selected uniform path, the treemap shows how often the method was executed in the specified time frame. "
		+ "The query target must be a uniform path or empty.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "UsageTreeMapWrapper", description = "Returns a usage treemap.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout.") })
public class UsageTreeMapService extends UsageServiceBase {

	/** Service name. */
	public static final String SERVICE_NAME = "usage-treemap";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both commit lookups get this same factory, and each call to it opens the project's
		// commit descriptor index anew.
		IFactory<CommitDescriptorIndex, StorageException> factory = () -> openProjectIndex(CommitDescriptorIndex.class,
				null);
		CommitDescriptor baselineCommit = TimeIntervalBasedServiceUtils.getBaselineCommit(query, factory);
		CommitDescriptor endCommit = TimeIntervalBasedServiceUtils.getEndCommit(query, factory);

		String pathPrefix = query.getTarget();
		List<UsageInfo> usageInfos = createRelevantUsageInfos(pathPrefix, baselineCommit, endCommit);

		MethodBasedTreeMapNode treemap = createTreeMap(usageInfos);
		// Layout runs only after createTreeMap has recalculated the area aggregates of the
		// finished tree.
		new MixedTreeMapAlgorithm().layout(treemap, TreeMapServiceBase.getDimension(query));

		// An empty usage list yields 0; for example, counts 3, 0 and 7 yield 7.
		long maximumCount = usageInfos.stream().mapToLong(UsageInfo::getExecutionCount).max().orElse(0);

		return serializeWrapperToHttp(
				new UsageTreeMapWrapper(treemap, maximumCount, getUnusedPercentage(usageInfos)), query);
	}

	// Returns a fraction between 0 and 1, not a percentage; for example, 1 zero-count method out
	// of 4 gives 0.25. With no methods at all, everything counts as unused and the result is 1.
	private static double getUnusedPercentage(List<UsageInfo> usageInfos) {
		if (usageInfos.isEmpty()) {
			return 1;
		}
		// The long count is cast to double before the division by the int size, so the division is
		// not an integer division.
		return (double) usageInfos.stream().filter(info -> info.getExecutionCount() == 0).count() / usageInfos.size();
	}

	private HttpResult serializeWrapperToHttp(UsageTreeMapWrapper wrapper, HttpQuery query) {
		if (query.isJSONQuery()) {
			return new HttpResult(EMimeType.JSON, wrapper.serializeToJson());
		}
		return serializeObjectToHttp(wrapper, query);
	}

	private static MethodBasedTreeMapNode createTreeMap(List<UsageInfo> usageInfos) {
		MethodBasedTreeMapNode rootNode = buildTreeMapNodes(usageInfos);
		rootNode.recalculateAreaAggregates();

		return rootNode;
	}

	/** Creates tree map nodes from usage infos. */
	private static MethodBasedTreeMapNode buildTreeMapNodes(List<UsageInfo> usageInfos) {
		// Sorts the caller's list in place using UsageInfo's natural order, which fixes the order
		// in which method nodes are added. The later statistics in process do not depend on this
		// order.
		Collections.sort(usageInfos);

		MethodBasedTreeMapNode root = new MethodBasedTreeMapNode();
		for (UsageInfo entry : usageInfos) {
			// Entries that share a uniform path get their method nodes attached to the node
			// returned for that path.
			MethodBasedTreeMapNode fileNode = MethodBasedTreeMapNode.findOrCreateNode(root, entry.getUniformPath());
			MethodBasedTreeMapNode methodNode = MethodBasedTreeMapNode.createMethodNode(entry);
			fileNode.addChild(methodNode);
		}

		return root;
	}
}
