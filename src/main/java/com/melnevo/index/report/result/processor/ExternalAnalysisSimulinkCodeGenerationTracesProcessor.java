/*
 * Caches the code-to-Simulink location map taken from a PLC coder trace info file. On persist it
 * replaces all traces in the trace index with that map in one call, and deleting any such file
 * empties the index. extract swaps the whole map in rather than merging, so if several trace files
 * are extracted before one persist, only the last one is written. The manager's reset clears the
 * cache after each persistAll.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.report.parser.SimulinkMatFileReportParser;
import com.melnevo.index.simulink.tracing.SimulinkPlcCoderTraceIndex;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultSimulinkCodeGeneration;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisSimulinkCodeGenerationTraceInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores the information about traces found in the C code to Simulink code in the {@link SimulinkPlcCoderTraceIndex}
 */
public class ExternalAnalysisSimulinkCodeGenerationTracesProcessor
		extends
			ExternalAnalysisResultProcessorBase<ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces, ExternalAnalysisResultSimulinkCodeGeneration> {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkPlcCoderTraceIndex plcCoderTraceIndex;

	/**
	 * Caches the simulink traces of the PLC coder trace info file until they are written to the index in
	 * {@link #persist(CommitDescriptor)}, which overwrites all existing traces at once.
	 */
	private Map<String, QualifiedNameLocation> codeToSimulinkTraces = new HashMap<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Relevance is decided from the path string alone, using the same check that
		// processDeleted applies to deleted paths.
		return SimulinkMatFileReportParser.isPlcCoderTraceInfoFile(uniformPath.toString());
	}

	@Override
	public EExternalAnalysisResultType getResultType() {
		return EExternalAnalysisResultType.OTHER;
	}

	@Override
	public Class<ExternalAnalysisResultSimulinkCodeGeneration> getResultClass() {
		return ExternalAnalysisResultSimulinkCodeGeneration.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
			ExternalAnalysisResultSimulinkCodeGeneration analysisResult, CommitDescriptor commit,
			BasicTokenElementInfo element) {
		// Assignment keeps a reference to the result's map instead of merging into the cache. The
		// partition, path, commit and element arguments are ignored, and the method returns true
		// for every input.
		codeToSimulinkTraces = analysisResult.getData().codeToSimulinkLocationLinks;
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// Passes whatever map is cached, which is the empty map left by reset if nothing was
		// extracted since then. The commit argument is not used.
		plcCoderTraceIndex.overwriteWithNewSimulinkTraces(this.codeToSimulinkTraces);
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths,
			CommitDescriptor schedulingCommit) throws StorageException {
		// Deleting any trace info file clears all stored traces
		boolean oneDeleted = deletedPartitionAndPaths.stream()
				.anyMatch(partitionAndPath -> SimulinkMatFileReportParser
						.isPlcCoderTraceInfoFile(partitionAndPath.getUniformPath()));
		// Other deleted paths in the same batch have no effect. If none of the deleted paths is a
		// trace info file, the index is left untouched.
		if (oneDeleted) {
			plcCoderTraceIndex.overwriteWithNewSimulinkTraces(Collections.emptyMap());
		}
	}

	@Override
	public void reset() {
		codeToSimulinkTraces.clear();
	}
}
