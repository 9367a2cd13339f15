/*
 * Returns clone information for one element or, for recursive queries, for every element whose
 * path starts with the given path, read from the clone list index at the requested history point.
 * The non-recursive branch never returns null, because a missing entry yields an empty list. The
 * recursive branch merges the lists of all matching entries into one flat list.
 */
package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.code_clones.CloneListIndex;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;

/** Service providing clone information. */
@ASolmeRioService(id = "clones/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the list of clones for an element or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CloneInfo>", description = "Returns the clones for the element provided after the slash. For recursive queries, these are all clones found in the sub-tree.")
public class ElementClonesService extends ResourceServiceBase {

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException {
		// The clone list index is opened at the history point chosen for this query, so both
		// branches read the same version.
		CloneListIndex index = openProjectIndex(CloneListIndex.class,
				historyAccessOption);
		if (!recursive) {
			ArrayList<CloneInfo> value = index.getValue(uniformPath);
			// An element with no stored clones gets an empty list instead of null, so callers can
			// iterate the result without a check.
			if (value == null) {
				value = new ArrayList<>();
			}
			return value;
		}

		PairList<String, ArrayList<CloneInfo>> classes;
		// Each matching entry pairs a path with its clone list, and only the lists are used below.
		classes = index.getEntriesStartingWith(uniformPath);
		List<CloneInfo> result = new ArrayList<>();
		// The lists are concatenated in entry order without removing duplicates, so a clone stored
		// under several entries appears once for each of them.
		for (int i = 0; i < classes.size(); ++i) {
			result.addAll(classes.getSecond(i));
		}
		return result;
	}
}
