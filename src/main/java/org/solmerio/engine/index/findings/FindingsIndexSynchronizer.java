/*
 * Mirrors the findings stored on elements into one partition of a findings index. process first
 * removes the findings of deleted keys. It then lets the base traversal call processElement, which
 * converts each element's findings read under readKey into IndexFindings and collects them per
 * uniform path in findingValues. Finally all collected values are written in one setFindings call,
 * using the schema read from the schema index.
 */
package org.solmerio.engine.index.findings;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.IElement;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.base.ElementTraversingProcessorBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Writes the findings stored at the elements into the findings index.
 */
@ASolmeRioProcessor(description = "Synchronizes an index that handles findings.")
public class FindingsIndexSynchronizer extends ElementTraversingProcessorBase<IResource, IElement> {

	/** Findings index. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex index;

	/** Findings schema index. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	/** The delta. */
	@ASolmeRioFieldParameter(parameter = "changes", attribute = "delta", optional = true, description = "The delta.")
	public KeyDelta changes = KeyDelta.EMPTY;

	/** The key to read the value from. */
	@ASolmeRioFieldParameter(parameter = "read", attribute = "key", description = "The key to read the finding from.")
	public String readKey;

	/** The partition of the index to use. */
	@ASolmeRioFieldParameter(parameter = "finding-index-partition", attribute = "value", description = "The partition of the finding index to use. "
			+ "IMPORTANT: no two FindingsIndexSynchronizers in an incremental analysis config can share the same partition")
	public String findingIndexPartition;

	/** The collected findings per uniform path. */
	private final PairList<String, ArrayList<IndexFinding>> findingValues = new PairList<>();

	/** {@inheritDoc} */
	@Override
	public IResource process() throws SolmeRioException {

		// clean up finding index
		getLogger().info("Deletions: " + changes.getDeletedKeys().size());
		// Removal runs before anything is written, so the values set at the end of this method are
		// not removed by this call.
		index.removeFindings(findingIndexPartition, changes.getDeletedKeysAsStrings());

		// The base traversal invokes processElement for each element, which fills findingValues
		// before the write below.
		IResource result = (IResource) super.process();

		getLogger().info("Setting " + findingValues.size() + " values for key " + readKey);
		// The logged count is the number of elements visited, because every element adds an entry,
		// even one without findings.
		if (!findingValues.isEmpty()) {
			index.setFindings(findingIndexPartition, findingValues, schemaIndex.getFindingsSchema());
		}

		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected void processElement(IElement element) {
		ArrayList<IndexFinding> indexFindings = new ArrayList<>();
		// Returns null when no findings are stored under readKey, and this is handled as an empty
		// list.
		List<Finding> findings = NodeUtils.getFindingsList(element, readKey);
		if (findings != null) {
			for (Finding finding : findings) {
				indexFindings.add(new IndexFinding(finding));
			}
		}

		// An element without findings still adds an empty list, so its path is passed to
		// setFindings.
		findingValues.add(element.getUniformPath(), indexFindings);
	}
}
