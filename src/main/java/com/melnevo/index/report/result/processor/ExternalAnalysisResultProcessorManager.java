/*
 * Keeps one processor per kind of external-analysis import info, keyed by the import info class
 * and filled in the constructor. Callers find the processor for an incoming info with
 * getProcessorForImportClass. They hand the shared token-element and history indices to the two
 * processors that use them through initSharedIndices. persistAll then writes out and resets every
 * registered processor in one pass. The processors are final fields created with the manager, so
 * the map and the fields always refer to the same instances.
 */
package com.melnevo.index.report.result.processor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoExecutionUnit;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoSpecItems;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisSimulinkCodeGenerationTraceInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;

public class ExternalAnalysisResultProcessorManager {

	@StepParameterObject
	private final ExternalAnalysisResultExecutionUnitProcessor executionUnitResultProcessor = new ExternalAnalysisResultExecutionUnitProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultTestExecutionProcessor testExecutionResultProcessor = new ExternalAnalysisResultTestExecutionProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultMultiFileRangeCoverageProcessor coverageUnitResultProcessor = new ExternalAnalysisResultMultiFileRangeCoverageProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultLineCoverageProcessor lineCoverageProcessor = new ExternalAnalysisResultLineCoverageProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultProbeCoverageProcessor probeCoverageProcessor = new ExternalAnalysisResultProbeCoverageProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultFindingsProcessor findingsProcessor = new ExternalAnalysisResultFindingsProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultProcessStepInfoProcessor processStepProcessor = new ExternalAnalysisResultProcessStepInfoProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultIssuesProcessor issuesProcessor = new ExternalAnalysisResultIssuesProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultSpecItemProcessor specItemsProcessor = new ExternalAnalysisResultSpecItemProcessor();

	@StepParameterObject
	private final ExternalAnalysisSimulinkCodeGenerationTracesProcessor simulinkCodeGenerationTracesProcessor = new ExternalAnalysisSimulinkCodeGenerationTracesProcessor();

	/**
	 * Holds at most one processor per exact import info class, because putting a class that is
	 * already present replaces the earlier processor. After construction it holds ten entries, one
	 * per registration in the constructor.
	 */
	private final Map<Class<? extends ExternalAnalysisImportInfo<?>>, ExternalAnalysisResultProcessorBase<?, ?>> processorsByImportInfoClass = new HashMap<>();

	public ExternalAnalysisResultProcessorManager() {
		register(ExternalAnalysisImportInfoExecutionUnit.class, executionUnitResultProcessor);
		register(ExternalAnalysisImportInfoTestExecution.class, testExecutionResultProcessor);
		register(ExternalAnalysisImportInfoMultiFileRangeCoverage.class, coverageUnitResultProcessor);
		register(ExternalAnalysisImportInfoLineCoverage.class, lineCoverageProcessor);
		register(ExternalAnalysisImportInfoProbeCoverage.class, probeCoverageProcessor);
		register(ExternalAnalysisImportInfoProcessStepInfo.class, processStepProcessor);
		register(ExternalAnalysisImportInfoIssues.class, issuesProcessor);
		register(ExternalAnalysisImportInfoSpecItems.class, specItemsProcessor);
		register(ExternalAnalysisSimulinkCodeGenerationTraceInfo.class, simulinkCodeGenerationTracesProcessor);
		// registered without the type check between import info and processor data type
		registerUnsafe(ExternalAnalysisImportInfoFindings.class, findingsProcessor);
	}

	/**
	 * The shared type parameter T makes the compiler reject any pairing where the import info's
	 * data type differs from the processor's data type. Once that check passes, the pair is stored
	 * through registerUnsafe.
	 */
	public <T, R extends ExternalAnalysisResult<T>, I extends ExternalAnalysisImportInfo<T>> void register(
			Class<I> importInfoClass, ExternalAnalysisResultProcessorBase<T, R> processor) {
		registerUnsafe(importInfoClass, processor);
	}

	@SuppressWarnings("unchecked")
	private <T, R extends ExternalAnalysisResult<T>, I extends ExternalAnalysisImportInfo<?>> void registerUnsafe(
			Class<I> importInfoClass, ExternalAnalysisResultProcessorBase<T, R> processor) {
		// The cast only widens the class to the map's key type; generics are erased, so no check
		// happens at run time.
		processorsByImportInfoClass.put((Class<? extends ExternalAnalysisImportInfo<?>>) importInfoClass, processor);
	}

	public Set<Class<? extends ExternalAnalysisImportInfo<?>>> getSupportedExternalAnalysisImportInfoClasses() {
		// Returns a view backed by the map rather than a copy, so later registrations show up in
		// it.
		return processorsByImportInfoClass.keySet();
	}

	/** Returns the processor registered for the given import info class (raw type). */
	public ExternalAnalysisResultProcessorBase getProcessorForImportClass(
			Class<? extends ExternalAnalysisImportInfo> infoClass) {
		// The lookup matches the exact class only, so a subclass of a registered import info class
		// finds nothing and fails the assertion below.
		ExternalAnalysisResultProcessorBase<?, ?> processor = processorsByImportInfoClass.get(infoClass);
		CCSMAssert.isNotNull(processor, "No processor for info of type " + infoClass.getName() + " registered!");
		return processor;
	}

	public Collection<ExternalAnalysisResultProcessorBase<?, ?>> getAllProcessors() {
		// The iteration order follows the HashMap, not registration order, so persistAll visits
		// the processors in no defined sequence.
		return processorsByImportInfoClass.values();
	}

	public void initSharedIndices(BasicTokenElementIndex basicTokenElementIndex,
			ElementHistoryIndex elementHistoryIndex) {
		// Only these two processors receive the shared indices here; the rest get nothing from
		// this method.
		coverageUnitResultProcessor.setBasicTokenElementIndex(basicTokenElementIndex);
		processStepProcessor.setElementHistoryIndex(elementHistoryIndex);
	}

	/** Helper function to persist everything in all processors and resetting them for reuse */
	public void persistAll(CommitDescriptor schedulingCommit) throws StorageException {
		Collection<ExternalAnalysisResultProcessorBase<?, ?>> processors = getAllProcessors();
		// If one processor's persist throws, the processors after it in iteration order are not
		// persisted. The finally block still resets them, so their collected data is dropped and
		// the exception propagates.
		try {
			for (ExternalAnalysisResultProcessorBase<?, ?> processor : processors) {
				processor.persist(schedulingCommit);
			}
		} finally {
			// Resetting every processor, even after a failure, means none of them carries data
			// into the next use of the manager.
			processors.forEach(ExternalAnalysisResultProcessorBase::reset);
		}

	}

}
