package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A processor which synchronizes the {@link ProjectModuleIndex} with a content
 * index (the basic token element index). The type of content that is
 * synchronized is controlled using the {@link IProjectModuleAnalyzer}
 * extensions attached to this processor
 * 
 */
@ASolmeRioProcessor(description = "Processor for synchronizing the ProjectModuleIndex.")
public class ProjectModuleIndexSynchronizer extends SolmeRioProcessorBase {

	/** The delta providing the content information of this processor. */
	protected KeyDelta contentDelta;

	/** The content information of this processor. */
	protected BasicTokenElementIndex contentIndex;

	/** The result index. */
	@ASolmeRioFieldParameter(parameter = ProjectModuleIndex.INDEX_NAME, attribute = "rw-index", description = "The mapping index to write the result to")
	public ProjectModuleIndex moduleIndex;

	/**
	 * This methods is used by SolmeRio for automatic connection of all associated
	 * indices, which provide the input for this processor. The annotation
	 * <code>@ASolmeRioParameter</code> automatically consumes the associated
	 * parameters. Do not call it manually, unless you know what you are doing!
	 */
	@ASolmeRioParameter(name = "basic-token-elements", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta providing the content information of this processor.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") BasicTokenElementIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		contentDelta = delta;
		contentIndex = index;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Results of all analyzers are gathered here and written in a single call.
		PairList<String, ProjectModule> values = new PairList<String, ProjectModule>();

		for (IProjectModuleAnalyzer moduleAnalyzer : DependencyAnalysisFactory
				.getProjectModuleAnalyzers()) {
			synchronizeModules(moduleAnalyzer, values);
		}

		// No write happens when no analyzer produced a module.
		if (!values.isEmpty()) {
			moduleIndex.setValues(values);
		}

		return null;
	}

	/** Synchronize the index for one given analyzer. */
	private void synchronizeModules(IProjectModuleAnalyzer moduleAnalyzer,
			PairList<String, ProjectModule> values) throws SolmeRioException {
		// Each analyzer only sees the deleted keys it considers relevant, and removes those before
		// any new values are written.
		List<String> deletedKeys = moduleAnalyzer.filterKeys(contentDelta
				.getDeletedKeysAsStrings());
		if (!deletedKeys.isEmpty()) {
			moduleIndex.removeValues(deletedKeys);
		}

		List<String> changedKeys = moduleAnalyzer.filterKeys(contentDelta
				.getAddedOrChangedKeysAsStrings());
		// Nothing changed for this analyzer, so no content lookup or extraction is done.
		if (changedKeys.isEmpty()) {
			return;
		}

		List<BasicTokenElementInfo> projectModuleFiles = contentIndex
				.getValues(changedKeys);
		List<ProjectModule> projectModules = moduleAnalyzer.extractModules(
				projectModuleFiles, getLogger());

		// This pairing by index relies on projectModuleFiles following the order of changedKeys
		// and on extractModules returning one module per file in that order.
		for (int i = 0; i < projectModuleFiles.size(); i++) {
			values.add(changedKeys.get(i), projectModules.get(i));
		}
	}

}
