/*
 * Prints every commit descriptor in the project's commit descriptor index, either as text or, when
 * the inherited xdot flag is set, as one Graphviz digraph. The text form sorts the commits by
 * their natural order and lists each commit followed by its parents, indented. The graph form
 * collects parent-to-child edges into a set and prints them inside a single digraph block.
 */
package com.melnevo.service.debug;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;

/** Dumps the contents of the commit descriptor index. */
@ASolmeRioService(id = "debug-dump-commit-descriptors", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Dumps the contents of the commit descriptor index.")
public class DebugCommitDescriptorDumpService extends DebugDumpDotGraphBase {

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		List<ParentedCommitDescriptor> commits = openCommitDescriptorIndex().getAllCommits();

		if (xdotGraph) {
			generateXdotGraph(writer, commits);
		} else {
			dumpCommits(commits, writer);
		}
	}

	/**
	 * Dumps the given commits, sorted, to the given writer.
	 */
	public static void dumpCommits(List<ParentedCommitDescriptor> commits, PrintWriter writer) {
		// sorted() uses the descriptors' natural ordering and leaves the passed list in its
		// original order.
		commits.stream().sorted().forEach(commit -> dumpCommit(commit, writer));
	}

	private static void generateXdotGraph(PrintWriter writer, List<ParentedCommitDescriptor> commits) {
		// A HashSet drops duplicate edges, so the edge lines come out in no fixed order.
		Set<String> edges = new HashSet<>();
		commits.stream().forEach(node -> addEdges(edges, node));

		writer.println("digraph {");
		for (String edge : edges) {
			writer.println(edge);
		}
		writer.println("}");
	}

	private static void addEdges(Set<String> edges, ParentedCommitDescriptor commit) {
		for (CommitDescriptor parent : commit.getParentCommits()) {
			// Edges point from parent to child and use the quoted toString values; a commit
			// without parents adds no edge, so it appears in the graph only if it is the parent of
			// another commit.
			edges.add("\"" + parent + "\" -> \"" + commit + "\"");
		}
	}

	private static void dumpCommit(ParentedCommitDescriptor commit, PrintWriter writer) {
		writer.println(commit);
		// Each parent goes on its own line, indented by four spaces under its child.
		commit.getParentCommits().forEach(parent -> writer.println("    " + parent));
	}
}
