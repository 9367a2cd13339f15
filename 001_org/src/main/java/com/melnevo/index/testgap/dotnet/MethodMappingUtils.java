package com.melnevo.index.testgap.dotnet;

import eu.galriro.solmerio.engine.testgap.melnevo.MethodMappingAnalysisUtils;
import eu.galriro.solmerio.engine.testgap.melnevo.MethodMappingAnalysisUtils.MethodMapping;
import eu.galriro.solmerio.engine.testgap.melnevo.MethodMappingAnalysisUtils.MethodMappingContainer;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.logging.ILogger;

/** Utility to extract and store method mappings. */
public class MethodMappingUtils {

	/**
	 * Extracts method mappings from the given symbol files and stores them in the
	 * project storage system. We try to match the file paths in the mappings to paths in the Melnevo repository. We
	 * then store the repository relative file paths. Mappings whose paths could not be matched uniquely are not
	 * stored.
	 */
	public static void extractAndStoreMethodMappings(long timestamp, List<File> symbolFiles,
			SchemaAwareStorageSystem projectStorageSystem, ILogger logger) throws StorageException {
		// The lookup index is read at the build's timestamp, so mapped paths are matched against
		// the repository as it stood for this build.
		PathLookupIndex pathLookupIndex = projectStorageSystem.openIndex("lookup", PathLookupIndex.class,
				HistoryAccessOption.readTimestamp(timestamp));
		// Mappings are written at the same timestamp, which ties them to this build in the index
		// history.
		DotNetMethodMappingIndex mappingIndex = projectStorageSystem.openIndex("dot-net-method-mappings",
				DotNetMethodMappingIndex.class, HistoryAccessOption.readHeadWriteTimestamp(timestamp));

		for (File pdbFile : symbolFiles) {
			// A SolmeRioException from one symbol file is logged and the loop goes on to the next
			// file. A StorageException is not caught and aborts the whole extraction.
			try {
				MethodMappingContainer mappingContainer = MethodMappingAnalysisUtils
						.analyzeSymbolFile(pdbFile.getAbsolutePath());
				storeAdjustedMappings(mappingContainer, mappingIndex, pathLookupIndex, logger);
			} catch (SolmeRioException e) {
				logger.error("Failed to extract method mappings from PDB file " + pdbFile.getAbsolutePath()
						+ ". Continuing with other PDB files.", e);
			}
		}
	}

	private static void storeAdjustedMappings(MethodMappingContainer mappingContainer,
			DotNetMethodMappingIndex mappingIndex, PathLookupIndex pathLookupIndex, ILogger logger)
			throws StorageException {
		for (MethodMapping mapping : mappingContainer.getMethodMappings()) {
			Optional<String> unadjustedSourceFile = mapping.getSourceFile();
			if (!unadjustedSourceFile.isPresent() || mapping.getRegion().getStart() == 0xFEEFEE) {
				// Mappings with a line start of 0xFEEFEE are skipped. Also, no source file
				// means no mapping can be stored.
				continue;
			}

			String unadjustedPath = unadjustedSourceFile.get();
			// Only the candidate list of the lookup result decides what happens. A path with no
			// match or with several matches stores nothing for this mapping, and the loop moves on
			// to the next mapping.
			List<String> matches = pathLookupIndex.lookupPath(unadjustedPath).getSecond();

			if (matches.isEmpty()) {
				logger.warn("Could not find source file in Melnevo for mapped file " + unadjustedPath
						+ " from the symbol file of the assembly " + mappingContainer.getAssemblyName() + ".");
			} else if (matches.size() > 1) {
				logger.warn("Found more than one match in Melnevo for mapped file " + unadjustedPath + ": " + matches
						+ ". Not storing any mappings for it.");
			} else {
				// This is reached only with exactly one candidate, so the unique lookup refers to
				// the same match.
				String uniformPath = pathLookupIndex.lookupUniquePath(unadjustedPath);
				SourceLocation location = new SourceLocation(mapping.getRegion(), uniformPath);
				mappingIndex.putMapping(mappingContainer.getAssemblyName(), mapping.getMethodToken(), location);
			}
		}
	}
}
