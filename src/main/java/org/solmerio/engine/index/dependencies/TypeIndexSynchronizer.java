/*
 * Applies a content delta to the TypeIndex. Files deleted in the delta are removed first. Each
 * added or changed file is then run through its language's type extractor, and the type names and
 * content hash are written in a single setValues call. Files without an extractor, architecture
 * files and files whose extraction fails are skipped.
 */
package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Processor for synchronizing the {@link TypeIndex} and the {@link TypeMethodIndex}.
 */
@ASolmeRioProcessor(description = "Processor for synchronizing the TypeIndex and the TypeMethodIndex.")
public class TypeIndexSynchronizer extends ContentIndexInputProcessorBase {

	/** Type index to write the result to. */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "rw-index", description = "The type index to write the result to.")
	public TypeIndex typeIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws StorageException {

		List<String> deletedKeys = contentDelta.getDeletedKeysAsStrings();
		if (!deletedKeys.isEmpty()) {
			// removeFiles also strips these paths from every type's file list and drops types left
			// with no file.
			typeIndex.removeFiles(deletedKeys);
		}

		PairList<String, TypeInfo> valuesToSet = new PairList<>();

		for (TokenElementInfo value : contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings())) {
			extractTypes(value, valuesToSet);
		}

		// setValues first clears the old type mappings of each listed path, so a changed file that
		// no longer defines a type loses that mapping.
		typeIndex.setValues(valuesToSet);

		return null;
	}

	/**
	 * Extract the types of the file content inside <code>tokenElement</code> and add it to
	 * <code>valuesToSet</code>.
	 */
	private void extractTypes(TokenElementInfo tokenElement, PairList<String, TypeInfo> valuesToSet) {
		ITypeExtractor typeExtractor = DependencyAnalysisFactory.createTypeExtractor(tokenElement.getLanguage());
		// Files skipped here get no new TypeInfo in this run.
		if (typeExtractor == null || ArchitectureDefinition.isArchitectureFile(tokenElement.getUniformPath())) {
			return;
		}

		String uniformPath = tokenElement.getUniformPath();
		String content = tokenElement.getText();

		try {
			// Stored with the types to record which content they were extracted from.
			String hash = ContainerInfo.calculateContentDigest(content);
			List<Type> types = typeExtractor.extractTypes(uniformPath, content);
			valuesToSet.add(uniformPath, new TypeInfo(types, hash));
		} catch (SolmeRioException e) {
			// The failed file is left out of valuesToSet, so the rest of the batch is still
			// written.
			getLogger().warn("Failed to extract types for '" + uniformPath + "': " + e.getMessage(), e);
		}
	}
}
