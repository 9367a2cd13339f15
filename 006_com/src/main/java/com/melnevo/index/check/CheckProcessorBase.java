/*
 * Prepares a TokenElementContext before a check runs and decides which elements are checked at
 * all. prepareContext builds the syntax tree, type resolution or Clang unit that the check's
 * parameters request. For Simulink elements it parses the model or data dictionary from the
 * binary-content index. For work-item languages it installs an accessor that loads issues lazily.
 * The Simulink model and dictionary are parsed once per context, because later checks on the same
 * element find them already set. CheckProcessor calls elementIsHandledByCheckFramework to filter
 * elements and calls prepareContext once per executed check.
 */
package com.melnevo.index.check;

import com.google.common.base.Preconditions;
import com.melnevo.index.simulink.signal_type.SimulinkOutputDataTypeIndex;
import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityIndex;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.SimulinkCheckUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.dependencies.simulink.DataDictionaryLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ContentIndexInputAnalysisStepBase;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkSignalLabelIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionaryParser;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Base class for analysis steps that run checks of the check framework on
 * token elements.
 */
public abstract class CheckProcessorBase extends ContentIndexInputAnalysisStepBase {

	/** Binary file content. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "binary-content")
	protected BinaryElementIndex binaryElementIndex;

	/** Resolved output data types of Simulink models. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "simulink-output-data-type")
	protected SimulinkOutputDataTypeIndex simulinkOutputDataTypeIndex;

	/** Resolved dimensions of Simulink models. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "simulink-dimensionality")
	protected SimulinkDimensionalityIndex simulinkDimensionalityIndex;

	/** Propagated signal labels of Simulink models. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "simulink-signal-labels")
	protected SimulinkSignalLabelIndex simulinkSignalLabelIndex;

	/** Simulink data dictionaries. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "simulink-data-dict")
	protected SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	/**
	 * Prepares the given context based on the parameters requested by the checks.
	 * This method eagerly creates the objects required by these parameters and,
	 * depending on the language, the Simulink model or work item access.
	 */
	protected void prepareContext(TokenElementContext context, Set<ECheckParameter> requiredParameters)
			throws SolmeRioException {

		// The returned values are discarded; the calls are made only for their effect on the
		// context before the check runs.
		if (requiredParameters.contains(ECheckParameter.ABSTRACT_SYNTAX_TREE)) {
			context.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED);
		}

		if (requiredParameters.contains(ECheckParameter.TYPE_RESOLUTION)) {
			context.getTypeResolution(ECodeViewOption.FILTERED_PREPROCESSED);
		}

		if (requiredParameters.contains(ECheckParameter.CLANG)) {
			context.ensureClangTranslationUnitWrapperInitialized();
		}

		// Both methods get the same binary content, and each acts only if the path passes its own
		// test. The cast assumes the binary index holds a byte array for Simulink paths.
		if (context.getLanguage() == ELanguage.SIMULINK) {
			createSimulinkModel(context, (byte[]) binaryElementIndex.getValue(context.getUniformPath()));
			createSimulinkDataDictionary(context, (byte[]) binaryElementIndex.getValue(context.getUniformPath()));
		}
		// Independent of the Simulink branch, so a language could pass both.
		if (WiaUtils.isWiaEnabledLanguage(context.getLanguage())) {
			prepareWiaContext(context);
		}
	}

	private void prepareWiaContext(TokenElementContext context) {
		// The accessor is installed only once per context, so later checks reuse the first one.
		// Its argument is cast to UniformPath, and any other type raises ClassCastException.
		if (!context.hasWorkItemAccessor()) {
			context.setWorkItemAccessor(uniformPath -> getWorkItem((UniformPath) uniformPath));
		}
	}

	/**
	 * Deserializes the issue stored under the path. A StorageException is rewrapped so the
	 * accessor throws only the check framework's CheckException.
	 */
	private MelnevoIssue getWorkItem(UniformPath uniformPath) throws CheckException {
		try {
			return StorageUtils.deserialize(binaryElementIndex.getValue(uniformPath));
		} catch (StorageException e) {
			throw new CheckException("Unable to load MelnevoIssue for uniform path: " + uniformPath, e);
		}
	}

	/** Parses the Simulink data dictionary if the element is one. */
	private static void createSimulinkDataDictionary(TokenElementContext context, byte[] value) throws SolmeRioException {
		// A non-Simulink context throws IllegalArgumentException.
		Preconditions.checkArgument(context.getLanguage() == ELanguage.SIMULINK);

		if (context.getSimulinkDataDictionaryForDictionaryFile().isPresent()) {
			// cached simulink data dictionary from previous check
			return;
		}

		String uniformPath = context.getUniformPath();
		try {
			// A path that is not a dictionary leaves the context unchanged without error.
			if (SimulinkUtils.isSimulinkDataDictionary(uniformPath)) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(value);
				SimulinkDataDictionaryParser parser = new SimulinkDataDictionaryParser(inputStream, uniformPath);
				SimulinkDataDictionary dataDictionary = parser.parse();
				context.setSimulinkDataDictionary(dataDictionary);
			}
		} catch (IOException | SimulinkModelBuildingException e) {
			// Read and parse errors leave prepareContext; in CheckProcessor, analyzeElement's
			// Throwable handler logs them and skips only that check.
			throw new SolmeRioException("Could not parse data dictionary " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a Simulink model
	 */
	private void createSimulinkModel(TokenElementContext context, byte[] binaryContent) throws SolmeRioException {
		Preconditions.checkArgument(context.getLanguage() == ELanguage.SIMULINK);

		if (context.getSimulinkModelForModelFile().isPresent()) {
			// cached simulink model from previous check
			return;
		}

		String uniformPath = context.getUniformPath();
		try {
			if (SimulinkUtils.isSimulinkModelPath(uniformPath)) {
				// The model is parsed alone; referenced dictionaries are resolved separately below
				// through DataDictionaryLoader, which reads both the binary and dictionary
				// indexes.
				SimulinkModel simulinkModel = SimulinkCheckUtils.parseModelFromByteArrayWithoutRelatedModels(uniformPath,
						binaryContent);
				context.setSimulinkModel(simulinkModel);
				// set references
				DataDictionaryLoader dictionaryLoader = new DataDictionaryLoader(binaryElementIndex,
						simulinkDataDictionaryIndex);
				context.setReferencedSimulinkDataDictionaries(dictionaryLoader.getReferencedDataDictionaries(simulinkModel));
				// Data types, dimensions and signal labels are precomputed by other indexes and
				// looked up under the same uniform path.
				SimulinkResolvedDataTypes dataTypes = simulinkOutputDataTypeIndex.getValue(uniformPath);
				context.setSimulinkOutputDataTypes(dataTypes);
				SimulinkResolvedDimensions dimensions = simulinkDimensionalityIndex.getValue(uniformPath);
				context.setSimulinkDimensions(dimensions);
				SimulinkPropagatedSignalLabels signalLabels = simulinkSignalLabelIndex.getValue(uniformPath);
				context.setSimulinkSignalLabels(signalLabels);
			}
		} catch (IOException | SimulinkModelBuildingException e) {
			throw new SolmeRioException("Could not parse model " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Custom checks should not be executed on architecture files.
	 *
	 * @return true if the token element is handled by the check framework
	 */
	protected static boolean elementIsHandledByCheckFramework(BasicTokenElementInfo element) {
		// Architecture files are excluded first, whatever their language.
		if (ArchitectureDefinition.isArchitectureFile(element.getUniformPath())) {
			return false;
		}
		ELanguage language = element.getLanguage();
		// Otherwise an element is accepted if its language is a code language, Simulink, or a
		// work-item language.
		return IndexBasedAnalysisConstants.containsCodeLanguage(Collections.singleton(language))
				|| language == ELanguage.SIMULINK || WiaUtils.isWiaEnabledLanguage(language);
	}

}
