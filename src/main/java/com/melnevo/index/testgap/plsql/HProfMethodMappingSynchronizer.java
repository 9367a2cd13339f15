package com.melnevo.index.testgap.plsql;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Maps each PL/SQL procedure and function to its file and lines in the {@link HProfMethodMappingIndex}, under the
 * name the PL/SQL Hierarchical Profiler reports it by: {@code PACKAGE/PROCEDURE} in upper case, where the package of
 * a stand-alone procedure or function is the routine itself and that of a local routine is the unit it lies in.
 * Overloads of a name get the line they start on as suffix, so that the upload's lookup by prefix finds all of them.
 */
@ASolmeRioProcessor(description = "Updates the mapping of PL/SQL procedures to their source locations when source code has changed.")
public class HProfMethodMappingSynchronizer extends SolmeRioProcessorBase {

	/** The subtypes of the routines that the profiler reports. */
	private static final Set<String> ROUTINE_SUBTYPES = Set.of("procedure", "function");

	/** Old content index. */
	private TokenElementIndex oldContentIndex;

	/** Content index. */
	private TokenElementIndex contentIndex;

	/** Delta for the content store. */
	private KeyDelta contentDelta;

	/** The index to write to. */
	@ASolmeRioFieldParameter(parameter = HProfMethodMappingIndex.INDEX_NAME, attribute = "rw-index", description = "Index containing the procedure to source location mappings.")
	public HProfMethodMappingIndex mappingIndex;

	/** Store the content store and delta store. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "Index containing element content.")
	public void setContentStoreAndDelta(
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous content index.") TokenElementIndex oldIndex,
			@ASolmeRioAttribute(name = "r-index", description = "The current content index.") TokenElementIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.oldContentIndex = oldIndex;
		this.contentIndex = newIndex;
		this.contentDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// The routines of the previous version of changed and deleted files are removed first, so that renamed or
		// removed routines leave no mapping behind.
		List<String> oldPaths = new ArrayList<>(contentDelta.getAddedOrChangedKeysAsStrings());
		oldPaths.addAll(contentDelta.getDeletedKeysAsStrings());
		for (TokenElementInfo element : oldContentIndex.getValues(oldPaths)) {
			mappingIndex.removeValues(getLocations(element).extractFirstList());
		}
		for (TokenElementInfo element : contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings())) {
			mappingIndex.setValues(getLocations(element));
		}
		return null;
	}

	/** Returns the routines of the given PL/SQL file (none for other files) by their profiler names. */
	private static PairList<String, SourceLocation> getLocations(TokenElementInfo element) {
		PairList<String, SourceLocation> locations = new PairList<>();
		if (element == null || element.getLanguage() != ELanguage.PLSQL) {
			return locations;
		}
		for (ShallowEntity unit : element.getRawShallowEntities()) {
			unit.traverse(entity -> {
				if (entity.getType() == EShallowEntityType.METHOD && ROUTINE_SUBTYPES.contains(entity.getSubtype())) {
					String name = (unit.getName() + "/" + entity.getName()).toUpperCase();
					if (locations.extractFirstList().contains(name)) {
						name += "#" + entity.getStartLine();
					}
					locations.add(name, new SourceLocation(new LineBasedRegion(entity.getStartLine(),
							entity.getEndLine()), element.getUniformPath()));
				}
				return true;
			});
		}
		return locations;
	}
}
