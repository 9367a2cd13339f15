package com.melnevo.index.testgap;

import com.melnevo.index.treemap.TreeMapNodeBase;

import java.awt.Rectangle;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.abap.AbapCoreUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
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
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/**
 * Service that returns a test-gap-treemap or an error string in case no test
 * info is available.
 */
@ASolmeRioService(id = TestGapTreeMapService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns a Test Gap treemap or an error string in case no test "
		+ "info is available. For each method in the project, the treemap shows"
		+ " whether it was tested after its last change within the reference time frame. If the execution only mode is activated,"
		+ " the treemap indicates whether a method got tested within the specified time range at all."
		+ " The query target must be a uniform path or empty. Only the methods under that path will be considered.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "(TestGapTreeMapNode|String)", description = ""
		+ "Returns a Test Gap treemap or if the appropriate parameter is set a list of available test partitions to use for a given project.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = TestGapTreeMapService.WIDTH_PARAMETER_NAME, description = "The width of the treemap"),
		@ASolmeRioServiceParameterDoc(name = TestGapTreeMapService.HEIGHT_PARAMETER_NAME, description = "The height of the treemap") })
public class TestGapTreeMapService extends TestGapServiceBase {

	/** Name of the height parameter */
	protected static final String HEIGHT_PARAMETER_NAME = "height";

	/** Name of the width parameter */
	protected static final String WIDTH_PARAMETER_NAME = "width";

	/** Default treemap width */
	private static final int DEFAULT_TREEMAP_WIDTH = 800;

	/** Default treemap height */
	private static final int DEFAULT_TREEMAP_HEIGHT = 600;

	/** The service name */
	public static final String SERVICE_NAME = "tga-treemap";

	/** {@inheritDoc} */
	@Override
	public HttpResult processTestGapQuery(HttpQuery query) throws ServiceException, StorageException {
		// Only infos whose uniform path lies under this prefix take part; the prefix also becomes
		// the treemap's path argument.
		String pathPrefix = getPathPrefix(query);

		boolean executionOnly = query.getBooleanParameter("executionOnly");

		// The baseline acts as the start of the reference time frame and decides the node states;
		// the end timestamp picks which infos are relevant.
		long baselineTimestamp = getBaseline(query);
		long endTimestamp = getEndTimestamp(query);
		// Width and height fall back to 800 x 600 when the query does not give them; they only
		// size the layout rectangle and do not affect states or the ratio.
		int treemapWidth = query.getIntParameter(WIDTH_PARAMETER_NAME, DEFAULT_TREEMAP_WIDTH);
		int treemapHeight = query.getIntParameter(HEIGHT_PARAMETER_NAME, DEFAULT_TREEMAP_HEIGHT);
		List<String> partitions = getPartitions(query);
		List<ExecutedMethodIndex> crossAnnotationIndexes = getCrossAnnotationIndexes(query);

		// BW aggregation must run before the tree is built, because the tree gets one method node
		// per info; the list here must therefore be mutable.
		List<TestGapInfo> testGapInfos = createRelevantTestGapInfos(partitions, pathPrefix, endTimestamp);
		aggregateAbapBwInfos(testGapInfos);

		// Layout comes after createTreeMap, because BW scaling and area recalculation change the
		// node areas that the layout divides up.
		TestGapTreeMapNode treemap = createTreeMap(testGapInfos, partitions, pathPrefix, executionOnly,
				baselineTimestamp, endTimestamp, crossAnnotationIndexes);
		new MixedTreeMapAlgorithm().layout(treemap, new Rectangle(treemapWidth, treemapHeight));

		// States are counted only on leaves, so the counts and the ratio describe methods, not
		// packages or files.
		CounterSet<ETestGapState> stateCounter = new CounterSet<ETestGapState>();
		countTreemapStates(stateCounter, treemap);

		double ratio = calculateRatio(executionOnly, stateCounter);

		return serializeWrapperToHttp(new TestGapTreeMapWrapper(treemap, stateCounter, ratio), query);
	}

	/**
	 * Aggregates multiple {@link TestGapInfo}s associated to the same BW
	 * object's uniform path into a single {@link TestGapInfo} that
	 * combines the information of all {@link TestGapInfo}s associated to the
	 * BW object's substructure.
	 */
	private static void aggregateAbapBwInfos(List<TestGapInfo> testGapInfos) {
		// All infos sharing one BW-transformed path collapse into a single info, so each BW object
		// becomes one method node instead of one per substructure.
		List<TestGapInfo> bwInfos = CollectionUtils.filter(testGapInfos,
				info -> AbapCoreUtils.isBwTransformedPath(info.getUniformPath()));
		Map<String, List<TestGapInfo>> bwInfosByUniformPath = bwInfos.stream()
				.collect(Collectors.groupingBy(info -> info.getUniformPath()));

		List<TestGapInfo> aggregatedBwInfos = CollectionUtils.map(bwInfosByUniformPath.entrySet(),
				entry -> createAggregatedAbapBwObjectInfo(entry.getKey(), entry.getValue()));

		// The originals are removed before the aggregates are added; removeAll relies on equals,
		// so infos equal to a BW info are removed too.
		testGapInfos.removeAll(bwInfos);
		testGapInfos.addAll(aggregatedBwInfos);
	}

	/**
	 * Creates an aggregated {@link TestGapInfo} for the given BW object's
	 * <code>uniformPath</code> by combining the given
	 * <code>infosToAggregate</code>.
	 */
	private static TestGapInfo createAggregatedAbapBwObjectInfo(String uniformPath,
			List<TestGapInfo> infosToAggregate) {
		// The aggregate keeps the largest end offset, latest test and change times, and earliest
		// creation time. Example: regions ending at 40 and 90, tested at 5 and 7, give end 90 and
		// tested 7.
		int aggregatedEndOffset = 0;
		// -1 stays in place if no info has a larger value; an empty list cannot occur, because
		// groupingBy never yields empty groups.
		long aggregatedLastTestedTimestamp = -1L;
		long aggregatedLastChangedTimestamp = -1L;
		long aggregatedCreationTimestamp = Long.MAX_VALUE;

		for (TestGapInfo info : infosToAggregate) {
			aggregatedEndOffset = Math.max(info.getAssociatedRegion().getEnd(), aggregatedEndOffset);
			aggregatedLastTestedTimestamp = Math.max(info.getLastTestedTimestamp(), aggregatedLastTestedTimestamp);
			aggregatedLastChangedTimestamp = Math.max(info.getMethodInfo().getLastChangedTimestamp(),
					aggregatedLastChangedTimestamp);
			aggregatedCreationTimestamp = Math.min(info.getMethodInfo().getCreationTimestamp(),
					aggregatedCreationTimestamp);
		}

		// The aggregate has an empty method name, so its node shows no method label.
		MethodInfo aggregatedMethodInfo = new MethodInfo("", aggregatedCreationTimestamp,
				aggregatedLastChangedTimestamp, null, null);
		// The region always starts at 0, so the node area is the largest end offset, not the sum
		// of the parts.
		OffsetBasedRegion aggregatedRegion = new OffsetBasedRegion(0, aggregatedEndOffset);
		return new TestGapInfo(uniformPath, aggregatedRegion, aggregatedLastTestedTimestamp,
				new AssociatedMethodInfo(uniformPath, aggregatedRegion, aggregatedMethodInfo));
	}

	/**
	 * Serializes the given <code>wrapper</code> to an {@link HttpResult}
	 * according to the given <code>query</code>'s format (JSON or stream).
	 */
	private HttpResult serializeWrapperToHttp(TestGapTreeMapWrapper wrapper, HttpQuery query) {
		if (query.isJSONQuery()) {
			return new HttpResult(EMimeType.JSON, wrapper.serializeToJSON());
		}

		return serializeObjectToHttp(wrapper, query);
	}

	/**
	 * Creates the {@link TestGapTreeMapNode} for the treemap.
	 *
	 * @throws StorageException
	 *             if non-runtime error occurs while determining the node states
	 */
	public TestGapTreeMapNode createTreeMap(List<TestGapInfo> testGapInfos, List<String> partitions, String uniformPath,
			boolean executionOnly, long startTimestamp, long endTimestamp,
			List<ExecutedMethodIndex> crossAnnotationIndexes) throws StorageException {
		TestGapTreeMapNode rootNode = buildTreeMapNodes(testGapInfos, startTimestamp, executionOnly,
				crossAnnotationIndexes);
		// Scaling reads aggregated areas, and it changes leaf areas afterwards, so aggregates are
		// computed again here before the root is returned.
		scaleAbapBwNodes(rootNode);
		rootNode.recalulateAreaAggregates();

		return rootNode;
	}

	/**
	 * Adjusts the area of treemap nodes under the ABAP BW subtree. These are
	 * scaled so that they account for at most 50% of the overall project area,
	 * which restores proportionality and makes non-BW objects better
	 * interactable.
	 */
	private static void scaleAbapBwNodes(TestGapTreeMapNode rootNode) {
		TreeMapNodeBase<Void> bwRootNode = rootNode.getChild("BW Objects");
		if (bwRootNode == null) {
			return;
		}

		// Aggregates must be current before they are compared, because leaf areas were only set as
		// each node was built.
		rootNode.recalulateAreaAggregates();
		double rootArea = rootNode.getArea();
		double bwArea = bwRootNode.getArea();

		// don't scale BW nodes if they account for at most 50% of the total
		// area
		if (bwArea <= 0.5 * rootArea) {
			return;
		}

		double nonBwArea = rootArea - bwArea;
		double scaleFactor = nonBwArea / bwArea;

		// Only leaves are scaled; inner BW areas become right again on the next
		// recalculateAreaAggregates.
		VisitorUtils.visitLeaves(bwRootNode, node -> ((ITreeMapNode<Void>) node).getChildren(),
				node -> ((TestGapTreeMapNode) node).setArea(((TestGapTreeMapNode) node).getArea() * scaleFactor));
	}

	/**
	 * Recursively traverses the treemap and counts for each {@link ETestGapState} how often it occurs.
	 */
	private static void countTreemapStates(CounterSet<ETestGapState> stateCounter, TestGapTreeMapNode node)
			throws StorageException {
		List<ITreeMapNode<Void>> children = node.getChildren();

		// Inner nodes add nothing to the count; a root with no children counts once with its own
		// state.
		if (children.isEmpty()) {
			stateCounter.inc(node.getState());
		}

		for (ITreeMapNode<Void> child : children) {
			countTreemapStates(stateCounter, (TestGapTreeMapNode)  child);
		}
	}

	/**
	 * In execution only mode, returns the ratio of executed methods to the sum of executed plus not executed methods. In
	 * normal mode, returns the ratio of the sum of the untested change and untested addition methods to the sum of all
	 * methods except the tested unchanged ones.
	 */
	private static double calculateRatio(boolean executionOnly, CounterSet<ETestGapState> stateCounter) {
		double ratio = 0;
		double ratioDividend;
		double ratioDivisor;

		if (executionOnly) {
			ratioDividend = stateCounter.getValue(ETestGapState.EXECUTED);
			// With no executed or not-executed methods the divisor is 0 and the ratio stays 0.
			ratioDivisor = ratioDividend + stateCounter.getValue(ETestGapState.NOT_EXECUTED);

		} else {
			ratioDividend = stateCounter.getValue(ETestGapState.UNTESTED_CHANGE)
					+ stateCounter.getValue(ETestGapState.UNTESTED_ADDITION);
			// Example: 3 untested changes, 1 untested addition and 4 tested churn give 4 / 8 =
			// 0.5.
			ratioDivisor = ratioDividend + stateCounter.getValue(ETestGapState.TESTED_CHURN);
		}

		// make sure that we do not divide by zero
		if (ratioDivisor != 0) {
			ratio = ratioDividend / ratioDivisor;
		}
		return ratio;
	}

	/**
	 * Build the tree map nodes and set their states based on the last test time for a method, or whether an execution
	 * happened in the execution only mode.
	 */
	private static TestGapTreeMapNode buildTreeMapNodes(List<TestGapInfo> entries, long startTimestamp,
			boolean executionOnly, List<ExecutedMethodIndex> crossAnnotationIndexes) throws StorageException {
		// The entries are sorted in place, so child nodes are added in the infos' natural order,
		// which the layout then follows.
		Collections.sort(entries);

		TestGapTreeMapNode root = new TestGapTreeMapNode();

		for (TestGapInfo entry : entries) {
			// The file node is reached through the path segments; several methods of one file
			// become siblings under it.
			TestGapTreeMapNode fileNode = findOrCreateNode(root, entry.getUniformPath());

			TestGapTreeMapNode methodNode = createMethodNode(entry, startTimestamp, executionOnly,
					crossAnnotationIndexes);
			fileNode.addChild(methodNode);
		}
		return root;
	}

	/**
	 * Traverses the tree starting at the given node for files and packages along the given path. Creates and
	 * adds {@link TestGapTreeMapNode}s as needed.
	 */
	private static TestGapTreeMapNode findOrCreateNode(TestGapTreeMapNode root, String uniformPath) {
		String[] parts = UniformPathUtils.splitPath(uniformPath);
		TestGapTreeMapNode currentNode = root;
		for (String part : parts) {
			TestGapTreeMapNode child = (TestGapTreeMapNode) currentNode.getChild(part);
			if (child == null) {
				// Each new node takes its parent's uniform path plus the segment, so node paths
				// match the input path prefix by prefix.
				String childUniformPath = UniformPathUtils.concatenate(currentNode.getUniformPath(), part);
				child = new TestGapTreeMapNode(childUniformPath);
				currentNode.addChild(child);
			}
			currentNode = child;
		}
		return currentNode;
	}

	/**
	 * Creates a method node, and fills it with the information from the given {@link TestGapInfo}.
	 *
	 * @throws StorageException
	 *             if non-runtime error occurs while determining the node states based on the execution only mode
	 */
	private static TestGapTreeMapNode createMethodNode(TestGapInfo entry, long startTimestamp, boolean executionOnly,
			List<ExecutedMethodIndex> crossAnnotationIndexes) throws StorageException {
		// An info without method info gets an empty name instead of failing.
		String methodName = "";
		if (entry.getMethodInfo() != null) {
			methodName = entry.getMethodInfo().getMethodName();
		}

		// The node's area is the region length, so the size of a method in the treemap is its
		// length in offsets.
		return new TestGapTreeMapNode(entry.getUniformPath(), entry.getAssociatedRegion(), methodName,
				entry.getAssociatedRegion().getLength(),
				entry.getNodeState(startTimestamp, executionOnly, crossAnnotationIndexes));
	}
}
