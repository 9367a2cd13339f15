/*
 * Finds every commit tree index in the project's storage schema and prints each tree, either as a
 * text listing or as a Graphviz digraph named after its store. The public static generateDump does
 * the work, so the instance override only supplies the project storage system and the inherited
 * xdot flag. Text output sorts nodes by original timestamp, then by branch name, and prints each
 * node with its state, timestamps and parent revisions. Graph output turns node-to-parent links
 * into a deduplicated set of parent-to-child edges.
 */
package com.melnevo.service.debug;

import java.io.PrintWriter;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;

/** Dumps the contents of all commit tree indexes. */
@ASolmeRioService(id = "debug-dump-commit-tree", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Dumps the contents of all commit tree indexes.")
public class DebugCommitTreeDumpService extends DebugDumpDotGraphBase {

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		generateDump(getProjectStorageSystem(), xdotGraph, writer);
	}

	/** Dumps all commit tree data found in the given storage system. */
	public static void generateDump(SchemaAwareStorageSystem projectStorageSystem, boolean xdotGraph,
			PrintWriter writer) throws StorageException {
		for (String storeName : projectStorageSystem.getSchema().getEntryNames()) {
			SchemaEntry entry = projectStorageSystem.getSchema().getEntry(storeName);
			// Compares the schema entry's stored index class name with CommitTreeIndex as a
			// string. Each match yields its own section or digraph, so xdot output can hold
			// several digraphs, and no match yields empty output.
			if (CommitTreeIndex.class.getName().equals(entry.getIndexClass())) {
				CommitTreeIndex index = projectStorageSystem.openProjectIndex(CommitTreeIndex.class, storeName, null);
				CommitTree tree = index.loadTree();

				if (xdotGraph) {
					dumpXdotCommitTree(writer, tree, storeName);
				} else {
					dumpCommitTree(writer, tree, storeName);
				}
			}
		}
	}

	private static void dumpXdotCommitTree(PrintWriter writer, CommitTree tree, String storeName) {
		Set<String> edges = new HashSet<>();
		for (CommitTreeNode node : tree.getAllNodes()) {
			addEdges(edges, node);
		}

		// Naming the digraph after its store tells apart the several graphs that one response may
		// contain.
		writer.println("digraph \"" + storeName + "\" {");
		for (String edge : edges) {
			writer.println(edge);
		}
		writer.println("}");
	}

	private static void addEdges(Set<String> edges, CommitTreeNode node) {
		for (CommitTreeNode parent : node.getParents()) {
			// Edges run from parent to child; the set removes duplicates, and a node without
			// parents adds no edge.
			edges.add("\"" + parent + "\" -> \"" + node + "\"");
		}
	}

	private static void dumpCommitTree(PrintWriter writer, CommitTree tree, String storeName) {
		writer.println("Commit Tree for Index " + storeName);
		writer.println("========================");
		writer.println();
		// Ties on the original timestamp are broken by branch name, so one commit present on two
		// branches prints in branch-name order.
		tree.getAllNodes().stream().sorted(
				Comparator.comparingLong(ICommitTreeNode::getOriginalTimestamp).thenComparing(
						node -> node.getRevision().getBranchName()))
				.forEach(node -> dumpTreeNode(node, writer));
		writer.println();
	}

	private static void dumpTreeNode(ICommitTreeNode node, PrintWriter writer) {
		String state = "unknown";
		// Only a concrete CommitTreeNode exposes a state; any other node type prints "unknown".
		if (node instanceof CommitTreeNode) {
			state = ((CommitTreeNode) node).getState().name();
		}

		writer.println(node.getRevision() + " (state: " + state + ", timestamp: " + node.getOriginalTimestamp()
				+ ", adjusted: " + node.getAdjustedTimestamp());
		// The parent revisions follow, each on its own line indented by four spaces.
		node.getParentRevisions().forEach(parent -> writer.println("    " + parent));
	}
}
