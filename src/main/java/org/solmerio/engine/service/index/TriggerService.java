/*
 * Serves a project's triggers as named plain-string descriptions kept in the project's trigger
 * index. Listing, reading and writing go through the inherited list-service handling, which calls
 * back into the index-backed hooks and permission checks here. A GET whose graph parameter is true
 * skips that handling. Instead, every stored trigger is compiled against the project schema, the
 * specification loader and the global schema, and a GraphViz DOT digraph is built in a single
 * StringBuilder. If the image parameter is also true, the DOT text is rendered to PNG, with a
 * plain-text message returned if rendering fails.
 */
package org.solmerio.engine.service.index;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.StringListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for managing (i.e. CRUD) all triggers for a project. The element types
 * are plain strings containing the trigger description.
 */
@ASolmeRioService(scopes = { ESolmeRioServiceScope.PROJECT }, id = "triggers")
@ASolmeRioServiceDoc(description = "Service for managing (i.e. CRUD) all triggers for a project. The element types are plain strings containing the trigger description.")
@ASolmeRioServiceParameterDocs({
		// The parameter names documented here are the constants declared below, the same ones that
		// process reads, so the documentation cannot drift from the actual parameter names.
		@ASolmeRioServiceParameterDoc(name = TriggerService.GRAPH_PARAMETER, methods = { EHttpMethod.GET }, description = "If this parameter is 'true' and no trigger name is given, instead of the names of all triggers a plain text file containing a GraphViz DOT description of the trigger graph is returned."),
		@ASolmeRioServiceParameterDoc(name = TriggerService.IMAGE_PARAMETER, methods = { EHttpMethod.GET }, description = "If this parameter is 'true' and a graph is requested, the service tries to deliver the graph image instead of the DOT description."),
		@ASolmeRioServiceParameterDoc(name = TriggerService.INDEXES_PARAMETER, methods = { EHttpMethod.GET }, description = "If this parameter is 'true' and a graph is requested, the read/written indexes are included in the graph.") })
public class TriggerService extends StringListServiceBase {
	/** See annotation on service class. */
	protected static final String INDEXES_PARAMETER = "indexes";

	/** See annotation on service class. */
	protected static final String IMAGE_PARAMETER = "image";

	/** See annotation on service class. */
	protected static final String GRAPH_PARAMETER = "graph";

	/** {@inheritDoc} */
	@Override
	protected String getElement(String elementName, HttpQuery query) throws StorageException {
		// Returns the stored trigger description under the requested name, exactly as the index
		// holds it.
		return getIndex().getValue(elementName);
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only a GET whose graph parameter reads as true takes this branch; all other methods and
		// parameter combinations fall through to the inherited handling.
		if (query.getMethod() == EHttpMethod.GET && query.getBooleanParameter(GRAPH_PARAMETER)) {
			// The graph covers every trigger in the project, so it demands the same read-all
			// permission as a full listing.
			checkGetAllPermissions();
			try {
				return dumpTriggerGraph(query.getBooleanParameter(IMAGE_PARAMETER),
						query.getBooleanParameter(INDEXES_PARAMETER));
			} catch (TriggerCompilationException e) {
				// A stored trigger that no longer compiles makes the whole graph impossible, so
				// the request fails as an internal error that keeps the compiler's cause.
				throw new InternalServiceException("Failed to construct the trigger graph.", e);
			}
		}
		// Regular list, get, create, update and delete requests, which end up in the element hooks
		// and permission checks of this class.
		return super.process(query);
	}

	/** Creates the trigger dependency graph. */
	private HttpResult dumpTriggerGraph(boolean requestsImage, boolean includeIndexes) throws StorageException,
			TriggerCompilationException {
		// The DOT text is always built first; the image path only renders this same text.
		String triggerGraph = createTriggerGraph(includeIndexes);

		if (!requestsImage) {
			return new HttpResult(EMimeType.PLAIN, triggerGraph);
		}

		try {
			// Rendering failures are not propagated. The catch below turns them into a plain-text
			// response, so a client still receives the reason and can ask for the DOT text
			// instead.
			BufferedImage image = new GraphvizGenerator().generateImage(triggerGraph);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// The PNG format's file extension doubles as the ImageIO writer name, matching the PNG
			// mime type set on the result.
			ImageIO.write(image, EGraphvizOutputFormat.PNG.getFileExtension(), output);
			output.close();
			return new HttpResult(EMimeType.PNG, output.toByteArray());
		} catch (GraphvizException | IOException e) {
			// Both GraphViz and image-encoding errors land here; the message from the exception is
			// appended so the response shows the concrete failure.
			return new HttpResult(EMimeType.PLAIN,
					"Could not create image. Most likely, " + "GraphViz is not installed on the server. "
							+ "You can also get the plain DOT graph by omitting the image parameter." + " Error message: "
							+ e.getMessage());
		}
	}

	/**
	 * Creates GraphViz output of trigger graph. If includeIndexes is true also the
	 * indexes are included in the dependency graph.
	 */
	private String createTriggerGraph(boolean includeIndexes) throws StorageException, TriggerCompilationException {
		StringBuilder builder = new StringBuilder();

		// Opens the top-level digraph; the matching close is appended last, after all optional
		// sections.
		builder.append("digraph {" + StringUtils.LINE_SEPARATOR);

		// read all triggers
		PairList<String, String> rawTriggers = getIndex().getAllEntries();
		// compile the triggers to detect dependencies for all triggers
		List<BlockTrigger> triggers = new TriggerCompiler(getProjectStorageSystem().getSchema(),
				getServiceInfo().getSpecificationLoader(), getGlobalStorageSystem().getSchema()).compile(rawTriggers);

		// triggers (and execution orders)
		builder.append("subgraph cluster_triggers { label=\"Triggers\";" + StringUtils.LINE_SEPARATOR);
		// Sorts triggers in place by execution order. The compiled list must therefore be mutable,
		// and the edge methods afterwards see it in that order.
		addTriggerNodes(triggers, builder);
		builder.append("}" + StringUtils.LINE_SEPARATOR);

		// delta edges between triggers
		addTriggerDeltaEdges(triggers, builder);

		// indexes
		if (includeIndexes) {
			// Index boxes are only declared when requested. Without them, the trigger-to-index
			// edges would not be written either, so the graph then shows triggers and delta edges
			// only.
			addTriggerGraphIndexes(builder);

			// add edges between triggers and indexes
			addTriggerToIndexEdges(triggers, builder);
		}

		// Closes the digraph opened at the start, whatever optional sections were added.
		builder.append("}" + StringUtils.LINE_SEPARATOR);
		return builder.toString();
	}

	/** Adds the indexes in schema order */
	private void addTriggerGraphIndexes(StringBuilder builder) throws StorageException {

		// Uses the project schema, the same one the triggers were compiled against, so index node
		// names match the store names used by the edges.
		IndexSchema schema = getProjectStorageSystem().getSchema();

		for (String indexName : schema.getEntryNames()) {
			SchemaEntry schemaEntry = schema.getEntry(indexName);
			// Only the part of the index class name selected by getLastPart on '.' appears in the
			// box label, below the index name.
			String indexClass = StringUtils.getLastPart(schemaEntry.getIndexClass(), '.');
			// The DOT sequence backslash-n in the label starts a second line, showing the index
			// name above its class.
			builder.append("  \"" + indexName + "\"[shape=box, label=\"" + indexName + "\\n" + indexClass + "\"];"
					+ StringUtils.LINE_SEPARATOR);
		}
	}

	/**
	 * Adds the given trigger in sorted order. Nodes are sorted in sub-clusters
	 * according to execution order.
	 */
	private static void addTriggerNodes(List<BlockTrigger> triggers, StringBuilder builder) {
		// An empty list produces no execution-order clusters and also avoids reading element 0
		// below, so the triggers cluster is left empty.
		if (triggers.isEmpty()) {
			return;
		}

		// sort by execution order
		Collections.sort(triggers, Comparator.comparing(BlockTrigger::getExecutionOrderIndex));

		// The first cluster is opened for the smallest execution order. The "cluster_" prefix
		// makes GraphViz draw each group as a labelled box nested in the triggers cluster.
		int currentExecutionOrder = triggers.get(0).getExecutionOrderIndex();
		builder.append("subgraph cluster_ex" + currentExecutionOrder + " { label=\"Execution Order "
				+ currentExecutionOrder + "\"; " + StringUtils.LINE_SEPARATOR);

		for (BlockTrigger trigger : triggers) {
			// Because the list is sorted ascending, a larger value marks the start of a new group.
			// For orders 0, 0, 2, the first two triggers share cluster_ex0, and the third closes
			// it and opens cluster_ex2.
			if (trigger.getExecutionOrderIndex() > currentExecutionOrder) {
				currentExecutionOrder = trigger.getExecutionOrderIndex();
				builder.append("  }" + StringUtils.LINE_SEPARATOR + "  subgraph cluster_ex" + currentExecutionOrder
						+ " { label=\"Execution Order " + currentExecutionOrder + "\"; " + StringUtils.LINE_SEPARATOR);
			}
			// The quoted trigger name is the node id, which the delta and index edges reference;
			// the label adds concurrency and, for periodic triggers, the period.
			builder.append("  \"" + trigger.getName() + "\"[shape=ellipse,label=\"" + trigger.getName());
			builder.append("\\nConcurrency: " + trigger.getConcurrency().name().toLowerCase());
			if (trigger.isPeriodic()) {
				builder.append("\\nperiod: " + trigger.getPeriodSeconds(Integer.MAX_VALUE));
			}
			// Fill color encodes the concurrency mode and is converted to an HTML color string for
			// DOT.
			String color = ColorUtils.toHtmlString(determineColor(trigger.getConcurrency()));
			builder.append("\",fillcolor=\"" + color + "\",style=filled];" + StringUtils.LINE_SEPARATOR);
		}
		// Closes the last execution-order cluster, which the loop itself never closes.
		builder.append("  }" + StringUtils.LINE_SEPARATOR);
	}

	/** Determines node color for given parallelization mode. */
	private static Color determineColor(ETriggerConcurrency concurrency) {
		// Each of the three handled concurrency values gets a fixed color; any other value throws
		// an AssertionError and aborts graph creation.
		switch (concurrency) {
		case PARALLEL:
			return Color.GREEN;
		case OUTPUT_ISOLATED:
			return Color.YELLOW;
		case ISOLATED:
			return Color.ORANGE;
		default:
			throw new AssertionError("Unknown concurrency value: " + concurrency);
		}
	}

	/**
	 * Adds the edges from triggers to indexes. Triggers write with red and have
	 * read with black edges (grey for raw reads).
	 */
	private static void addTriggerToIndexEdges(List<BlockTrigger> triggers, StringBuilder builder) {
		// Edge direction follows data flow: read stores point into the trigger, and the trigger
		// points into its write stores. A store name without a declared index box still appears,
		// as a default-shaped node created by the edge.
		for (BlockTrigger trigger : triggers) {
			for (String store : trigger.getReadOnlyStores()) {
				builder.append("\"" + store + "\"->\"" + trigger.getName() + "\"[color=black];"
						+ StringUtils.LINE_SEPARATOR);
			}
			for (String store : trigger.getReadRawStores()) {
				builder.append("\"" + store + "\"->\"" + trigger.getName() + "\"[color=grey25];"
						+ StringUtils.LINE_SEPARATOR);
			}
			for (String store : trigger.getWriteStores()) {
				builder.append("\"" + trigger.getName() + "\"->\"" + store + "\"[color=red];" + StringUtils.LINE_SEPARATOR);
			}
		}
	}

	/** Adds edges between triggers/deltas (per write/read chain) */
	private static void addTriggerDeltaEdges(List<BlockTrigger> triggers, StringBuilder builder) {
		// Collects, per store name, every trigger that writes it, so a store with several writers
		// keeps all of them.
		ListMap<String, String> writers = new ListMap<>();
		for (BlockTrigger trigger : triggers) {
			for (String store : trigger.getWriteStores()) {
				writers.add(store, trigger.getName());
			}
		}

		// now we add edges from the writing triggers to the triggers expecting their deltas
		for (BlockTrigger trigger : triggers) {
			// For example, if triggers A and B both write "issues" and C expects deltas from
			// "issues", two blue edges labelled "issues" are added: A to C and B to C.
			for (String store : trigger.getExpectedDeltaStoreNames()) {
				List<String> writingTriggers = writers.getCollection(store);

				// Covers both a missing entry and an empty list: an expected delta store that no
				// trigger writes yields no edge.
				if (CollectionUtils.isNullOrEmpty(writingTriggers)) {
					continue;
				}

				for (String writingTrigger : writingTriggers) {
					builder.append("\"" + writingTrigger + "\"->\"" + trigger.getName() + "\"[color=blue, label=\""
							+ store + "\"];" + StringUtils.LINE_SEPARATOR);
				}
			}
		}
	}

	/** Returns the trigger index. */
	private TriggerIndex getIndex() throws StorageException {
		// Reopens the project's trigger index on every call, so each hook and the graph builder
		// fetch it afresh.
		return openProjectIndex(TriggerIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws StorageException {
		// Element names are the index keys.
		return CollectionUtils.toArray(getIndex().getAllKeys(), String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElements() throws StorageException {
		// Only the descriptions are returned, in the order getAllEntries yields the pairs.
		return getIndex().getAllEntries().extractSecondList().toArray(new String[0]);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(String trigger, HttpQuery query) throws StorageException {
		// The elements are the trigger descriptions; the trigger name is the query's target.
		getIndex().removeValue(getElementName(query));
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(String trigger, String newTrigerValue, HttpQuery query) throws StorageException {
		// The name comes from the query, not from the old description; the previous value passed
		// in is not consulted.
		getIndex().setValue(getElementName(query), newTrigerValue);
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(String newTriggerValue, HttpQuery query) throws StorageException {
		// Creation writes through the same setValue call as update, under the name taken from the
		// query.
		getIndex().setValue(getElementName(query), newTriggerValue);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetAllPermissions() throws StorageException, ServiceException {
		// Listing and the trigger graph both require only read access to the current project.
		getPermissions().checkReadCurrentProject();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetPermissions(String trigger) throws StorageException, ServiceException {
		// Reading a single trigger needs the same project-wide read permission; the trigger name
		// itself does not affect the check.
		getPermissions().checkReadCurrentProject();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkDeletePermissions(String trigger) throws StorageException, ServiceException {
		// Triggers are part of the project configuration.
		getPermissions().checkProjectPermission(EProjectPermission.EDIT);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions(String trigger) throws StorageException, ServiceException {
		// Changing a trigger description requires the project EDIT permission.
		getPermissions().checkProjectPermission(EProjectPermission.EDIT);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkCreatePermissions() throws StorageException, ServiceException {
		// Adding a trigger requires the same EDIT permission as editing or deleting one.
		getPermissions().checkProjectPermission(EProjectPermission.EDIT);
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(String trigger) {
		// Triggers share the permissions of their project.
	}
}
