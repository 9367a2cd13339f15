/*
 * Builds a Test Gap treemap for an HTTP request and returns it together with per-state counts and
 * a ratio. The request is parsed into an ITgaRequest, which fetches and assesses per-method data;
 * methods whose assessment is one of the two unchanged values are dropped if requested. The
 * remaining methods are hung under path nodes as leaves sized by region length. If the "BW
 * Objects" child takes more than half of the total area, its leaves are shrunk. Areas must be
 * aggregated before the layout runs, so createTreeMap has to finish first.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.service.testgap.assessment.ETgaAssessment;
import com.melnevo.service.testgap.assessment.TgaAggregationUtils;
import com.melnevo.service.testgap.query.ITgaRequest;

import java.util.Comparator;
import java.util.List;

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
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/** Service that returns a Test Gap treemap. */
@ASolmeRioService(id = TgaTreeMapService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns a Test Gap treemap. For each method in the project, the treemap"
		+ " shows whether it was tested after its last change within the reference time frame. If the execution only mode"
		+ " is activated, the treemap indicates whether a method got tested within the specified time range at all.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "(TestGapTreeMapWrapper|String)", description = "Test Gap treemap. Returns a serialized error string if one of"
		+ " the referenced cross-annotation projects is not accessible for the requester")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "end", required = true, description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true, description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "executionOnly", description = "If this parameter is given, the service disregards code changes"
				+ " and only assesses execution of methods."),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times."
				+ " Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions", description = "If this is true, all available test coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project", description = "This parameter may be given multiple times."
				+ " Specifies further Melnevo projects from which to consider test coverage."),
		@ASolmeRioServiceParameterDoc(name = "issueId", description = "If this parameter is given and is a valid issue ID, information about all"
				+ " methods changed in the context of this issue ID will be returned. In this case, the baseline parameter is"
				+ " ignored (the baseline is determined automatically for the issue instead). If the special value [no-issue] is"
				+ " given, instead all methods that were changed in commits without an issue link between the baseline and end"
				+ " date are returned."),
		@ASolmeRioServiceParameterDoc(name = TreeMapServiceBase.WIDTH_PARAMETER, description = TreeMapServiceBase.WIDTH_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = TreeMapServiceBase.HEIGHT_PARAMETER, description = TreeMapServiceBase.HEIGHT_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = TgaTreeMapService.EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME, description = "If true, only changed methods will be returned."),
		@ASolmeRioServiceParameterDoc(name = "autoSelectBranch", description = "If true and an issue id has been given, will auto-select the"
				+ " issue branch. Otherwise, the branch of the passed end commit will be used.") })
public class TgaTreeMapService extends CrossAnnotationServiceBase {

	/** The registered name of this service. */
	public static final String SERVICE_NAME = "tga-treemap";

	/** Parameter to exclude unchanged methods */
	protected static final String EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME = "excludeUnchangedMethods";

	/**
	 * Process the query by building and returning a treemap.
	 */
	@Override
	public HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {

		ITgaRequest request = ITgaRequest.createFromHttpQuery(query, getServiceInfo());

		AssessedTgaData assessedTestGapData = request.fetchAndAssessData();

		List<AssessedMethodData> methods = assessedTestGapData.getMethods();

		// The counts and the ratio below are computed from this possibly filtered list, so with
		// the flag set they cover only changed methods.
		if (query.getBooleanParameter(EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME)) {
			// Keeps a method only if its assessment is neither UNCHANGED_NOT_EXECUTED nor
			// UNCHANGED_EXECUTED.
			methods = CollectionUtils.filter(methods, method -> !method.getAssessment().equals(
					ETgaAssessment.UNCHANGED_NOT_EXECUTED) && !method.getAssessment().equals(ETgaAssessment.UNCHANGED_EXECUTED));
		}

		MethodBasedTreeMapNode treemap = createTreeMap(methods);
		// Layout needs the aggregated areas set by createTreeMap; the rectangle comes from the
		// width and height parameters, with defaults 4000 by 3000.
		new MixedTreeMapAlgorithm().layout(treemap, TreeMapServiceBase.getDimension(query));

		CounterSet<ETestGapState> stateCounter = TgaAggregationUtils.countStates(methods);
		// The ratio depends on whether execution-only mode was requested as well as on the state
		// counts.
		double ratio = TgaAggregationUtils.calculateRatio(request.isExecutionOnly(), stateCounter);

		// Besides the laid-out tree, the wrapper carries the commit that was read and the
		// partitions and cross-annotation projects that were used.
		return serializeWrapperToHttp(new TestGapTreeMapWrapper(treemap, stateCounter, ratio,
				request.getIndexAccessCommit(), request.getPartitions(), request.getCrossAnnotationProjects()), query);
	}

	private HttpResult serializeWrapperToHttp(TestGapTreeMapWrapper wrapper, HttpQuery query) {
		// JSON queries use the wrapper's own JSON serialization; all other formats go through the
		// generic serializeObjectToHttp.
		if (query.isJSONQuery()) {
			return new HttpResult(EMimeType.JSON, wrapper.serializeToJson());
		}
		return serializeObjectToHttp(wrapper, query);
	}

	/** Creates a tree map based on the given methods. */
	public MethodBasedTreeMapNode createTreeMap(List<AssessedMethodData> methods) {
		MethodBasedTreeMapNode rootNode = buildTreeMapNodes(methods);
		// Fills each inner node's area with the sum of its children's areas; the scaling below
		// reads these sums, and a freshly created root otherwise holds area 0.
		rootNode.recalculateAreaAggregates();
		scaleAbapBwNodes(rootNode);
		return rootNode;
	}

	/** Scales the ABAP BW nodes in the treemap if they occupy more than 50% of the total area. */
	private static void scaleAbapBwNodes(MethodBasedTreeMapNode rootNode) {
		// Only a direct child of the root named "BW Objects" is considered; without one, nothing
		// is scaled.
		TreeMapNodeBase<Void> bwRootNode = rootNode.getChild("BW Objects");
		if (bwRootNode == null) {
			return;
		}

		double rootArea = rootNode.getArea();
		double bwArea = bwRootNode.getArea();

		// The second check covers a tree that is entirely BW: the non-BW area would then be 0, and
		// scaling by 0 would wipe out every leaf.
		if (bwArea <= 0.5 * rootArea || bwArea == rootArea) {
			return;
		}

		double nonBwArea = rootArea - bwArea;
		// Shrinks the BW part to the size of the rest, e.g. root 100 and BW 80 give factor 20/80 =
		// 0.25, so the BW leaves sum to 20 and BW ends up at exactly half of the new root area of
		// 40.
		double scaleFactor = nonBwArea / bwArea;

		// Only leaf areas are scaled, because inner areas are sums that get rebuilt afterwards.
		VisitorUtils.visitLeaves(bwRootNode, node -> node.getChildren(), node -> {
			MethodBasedTreeMapNode treemapNode = (MethodBasedTreeMapNode) node;
			treemapNode.setArea(treemapNode.getArea() * scaleFactor);
		});
		// Rebuilds the parent sums so the BW node and the root reflect the scaled leaves before
		// the layout runs.
		rootNode.recalculateAreaAggregates();
	}

	/** Populates the tree root structure of nodes with the information of the given methods. */
	private static MethodBasedTreeMapNode buildTreeMapNodes(List<AssessedMethodData> methods) {
		// Sorts the caller's list in place by location, so the methods of one file are added as
		// children in location order.
		methods.sort(Comparator.comparing(AssessedMethodData::getLocation));
		MethodBasedTreeMapNode root = new MethodBasedTreeMapNode();
		for (AssessedMethodData method : methods) {
			// Looks up or creates the node for the method's uniform path; the method node is
			// attached beneath it.
			MethodBasedTreeMapNode fileNode = MethodBasedTreeMapNode.findOrCreateNode(root,
					method.getLocation().getUniformPath());
			fileNode.addChild(createMethodNode(method, method.getTestGapState()));
		}
		return root;
	}

	/** Creates a new {@link MethodBasedTreeMapNode} node based on the given {@link AssessedMethodData} object */
	private static MethodBasedTreeMapNode createMethodNode(AssessedMethodData method, ETestGapState nodeState) {
		// The leaf area is the region length, so a method with region length 40 gets twice the
		// area of one with length 20.
		return new MethodBasedTreeMapNode(method.getLocation().getUniformPath(), method.getLocation().getRegion(),
				method.getMethodName(), method.getLocation().getRegion().getLength(), nodeState);
	}

	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// Caps the time a response may be cached at 5 seconds.
		return 5;
	}

}
