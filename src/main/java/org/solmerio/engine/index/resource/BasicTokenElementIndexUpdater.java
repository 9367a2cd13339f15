/*
 * Turns each token element of the input tree into a BasicTokenElementInfo keyed by its uniform
 * path and writes all of them to the index in one batch. It then removes the paths given as
 * deleted elements. Each info holds the element's language, its unfiltered text, its filtered
 * regions as deletions, and a list of details. The details come from the element's content
 * accessor, the hidden-connector flag and the project-module check on the path. The index write
 * runs before the removals.
 */
package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.commons.util.SolmeRioInputProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.DependencyAnalysisFactory;
import org.solmerio.engine.index.repository.RepositoryDeltaContentScope;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.HiddenTokenElementDetail;
import org.solmerio.engine.index.shared.element_details.ITokenElementDetail;
import org.solmerio.engine.index.shared.element_details.ProjectModuleTokenElementDetail;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.base.ElementBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.engine.sourcecode.resource.TokenElementUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.Region;

/**
 * Updates a basic content index bases on an arbitrary token resource tree.
 * Returns true on success, false otherwise.
 */
@ASolmeRioProcessor(description = "Updates a basic content index bases on an arbitrary token resource tree. Returns true on success, false otherwise")
public class BasicTokenElementIndexUpdater extends SolmeRioInputProcessorBase<ITokenResource> {

	/** The uniform paths of deleted elements. */
	@ASolmeRioFieldParameter(parameter = "deleted", attribute = "elements", optional = true, description = "The uniform paths of deleted elements.")
	public String[] deletedElements = {};

	/** The index used for storing the content. */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "rw-index", description = "The index used for storing the content.")
	public BasicTokenElementIndex index;

	/** Whether the updated elements are hidden and not analysis code. */
	@ASolmeRioFieldParameter(parameter = "hidden-element-connector", attribute = "value", description = "Whether this is a hidden element connector (i.e. no analysis code).")
	public boolean hiddenElementConnector;

	/** {@inheritDoc} */
	@Override
	public Boolean process() throws SolmeRioException {
		// iterate over input tree
		PairList<String, BasicTokenElementInfo> updatedElements = new PairList<String, BasicTokenElementInfo>();
		for (ITokenElement element : TokenElementUtils.listTokenElements((IResource) input)) {
			// The unfiltered text is stored, and the filtered-out parts are kept separately as
			// deletions, so both views stay available from one entry.
			BasicTokenElementInfo info = new BasicTokenElementInfo(element.getUniformPath(),
					element.getLanguage(), element.getUnfilteredTextContent(), extractDeletions(element),
					extractDetails(element));
			// The uniform path is used both inside the info and as the key of the pair.
			updatedElements.add(element.getUniformPath(), info);
		}

		// store updates
		if (!updatedElements.isEmpty()) {
			// An empty tree skips the index write entirely.
			index.setValues(updatedElements);
		}

		// process deletions
		if (deletedElements.length > 0) {
			// Removals run after the batch write of updated elements.
			index.removeValues(Arrays.asList(deletedElements));
		}

		// Always true; failures surface only as a thrown SolmeRioException.
		return true;
	}

	/** Extracts all deletions (i.e. filtered regions) of the given element. */
	private static Collection<Deletion> extractDeletions(ITokenElement element) throws SolmeRioException {
		// A HashSet keeps no order of the regions.
		Collection<Deletion> filterDeletions = new HashSet<>();
		List<Region> filteredRegions = element.getFilteredRegions();
		// If an element reports no filtered regions (null), the result is an empty collection
		// instead of a failure.
		if (filteredRegions != null) {
			for (Region region : filteredRegions) {
				// The end is passed one past the region end, so region 10 to 14 becomes a deletion
				// from 10 to 15. The flag records whether the element reports a filter gap between
				// the region's start and end.
				Deletion deletion = new Deletion(region.getStart(), region.getEnd() + 1,
						element.isFilterGapBetween(region.getStart(), region.getEnd()));
				filterDeletions.add(deletion);
			}
		}
		return filterDeletions;
	}

	/** Extracts the details of the element. */
	private List<ITokenElementDetail> extractDetails(ITokenElement element) {
		List<ITokenElementDetail> details = new ArrayList<>();

		// Accessor details are copied only when the element is an ElementBase whose accessor is
		// the detail-aware in-memory accessor. Otherwise the list starts empty.
		if (element instanceof ElementBase) {
			IContentAccessor accessor = ((ElementBase) element).getAccessor();
			if (accessor instanceof RepositoryDeltaContentScope.DetailAwareInMemoryContentAccessor) {
				details.addAll(
						((RepositoryDeltaContentScope.DetailAwareInMemoryContentAccessor) accessor).getDetails());
			}
		}

		// The flag is a processor parameter, so it marks every element of this run, not single
		// ones.
		if (hiddenElementConnector) {
			details.add(new HiddenTokenElementDetail());
		}

		// The project-module check looks only at the uniform path, not at the content.
		if (DependencyAnalysisFactory.isProjectModule(element.getUniformPath())) {
			details.add(new ProjectModuleTokenElementDetail());
		}

		// The list may be empty but is never null.
		return details;
	}
}
