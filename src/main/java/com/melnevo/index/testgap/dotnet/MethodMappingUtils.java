/*
 * Turns uploaded symbol files into per-assembly method mappings and stores them in the mapping
 * index. For each file, the expected assembly name is the file name without its extension, the
 * file is analyzed into a container of mappings, and the filtered token-to-location pairs replace
 * whatever that assembly had stored. If analysis fails before any container exists, the entries
 * under the expected name are cleared and the file is skipped.
 */
package com.melnevo.index.testgap.dotnet;

import eu.galriro.solmerio.engine.testgap.melnevo.MethodMappingAnalysisUtils;
import eu.galriro.solmerio.engine.testgap.melnevo.MethodMappingAnalysisUtils.MethodMapping;
import eu.galriro.solmerio.engine.testgap.melnevo.MethodMappingAnalysisUtils.MethodMappingContainer;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.io.File;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;

/** Utilities related to {@link MethodMapping}s. */
public class MethodMappingUtils {

	/**
	 * Extract all {@link SourceLocation}s from the given symbol files and store them
	 * in the index under the respective assembly name.
	 */
	public static void extractAndStoreMethodMappings(List<File> uploadedSymbolFiles,
			DotNetMethodMappingIndex methodMappingIndex, ILogger logger) throws StorageException {
		for (File symbolFile : uploadedSymbolFiles) {

			String expectedAssemblyName = FileSystemUtils.getFilenameWithoutExtension(symbolFile);

			// Starting at null lets the catch block tell a failed analysis from an exception
			// thrown later, after the container was already assigned.
			MethodMappingContainer methodMappingContainer = null;
			try {
				methodMappingContainer = MethodMappingAnalysisUtils.analyzeSymbolFile(symbolFile.getAbsolutePath(),
						expectedAssemblyName);
				if (!expectedAssemblyName.equals(methodMappingContainer.getAssemblyName())) {
					logger.warn("The expected assembly name \"" + expectedAssemblyName
							+ "\" is not equal to the actual assembly name generated "
							+ "by the debug-info parser \"" + methodMappingContainer.getAssemblyName() + "\".");
					// The new mappings are stored under the parser's name at the replaceMappings
					// call, so entries kept under the file-derived name are removed here.
					methodMappingIndex.clearAssemblyInfo(expectedAssemblyName);
				}
			} catch (SolmeRioException exception) {
				logger.error("Unable to analyze symbol file " + symbolFile.getAbsolutePath() + ". This file will be "
						+ "ignored. All coverage for code covered by this file will be lost. Continuing with next symbol file.", exception);
				// With a container already present, the loop falls through and still stores its
				// mappings despite the logged error.
				if (methodMappingContainer == null) {
					methodMappingIndex.clearAssemblyInfo(expectedAssemblyName);
					continue;
				}
			}
			// The store then gets writes only for changed values, and tokens missing from this
			// upload are deleted.
			methodMappingIndex.replaceMappings(methodMappingContainer.getAssemblyName(),
					extractMappings(methodMappingContainer));
		}
	}

	/**
	 * Returns a filtered list of {@link MethodMapping}s from the given raw list of
	 * mappings.
	 */
	private static PairList<String, SourceLocation> extractMappings(MethodMappingContainer mappingContainer) {
		PairList<String, SourceLocation> mappings = new PairList<>();

		for (MethodMapping mapping : CollectionUtils.filter(mappingContainer.getMethodMappings(),
				MethodMappingUtils::hasSourceAndIsNotCompilerHidden)) {
			String uniformPath = mapping.getSourceFile().get();
			if (uniformPath != null) {
				SourceLocation location = new SourceLocation(mapping.getRegion(), uniformPath);
				// The key is the bare method token; the index prefixes it with the lowercased
				// assembly name.
				mappings.add(mapping.getMethodToken(), location);
			}
		}

		return mappings;
	}

	/** Returns true if entry has source|region and is not a Compiler-hidden method */
	private static boolean hasSourceAndIsNotCompilerHidden(MethodMapping mapping) {
		// Mappings without a source file are dropped, and so are those whose region starts at this
		// marker value.
		return mapping.getSourceFile().isPresent() && mapping.getRegion().getStart() != 0xFEEFEE;
	}

}
