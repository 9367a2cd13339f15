/*
 * Subclasses use this abstract step to choose which token elements to analyze and to fill each
 * TokenElementContext with the data the enabled checks need before they run.
 * determineTokenElementsToAnalyze merges the file content delta with the preprocessor-expansions
 * delta when expansions are required. prepareContext then loads, per element, the syntax tree,
 * type resolution, Clang unit, Simulink model and data dictionary, work-item accessor and
 * expansions, reading only from the read-only indexes injected into the fields. The Simulink
 * loaders return early when the context already holds a model or dictionary, so preparing the same
 * context twice does not parse again. elementIsHandledByCheckFramework and
 * clangParserInitializationFailed are filters that callers can apply around this preparation.
 */
package com.melnevo.index.check;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.IndexBasedAnalysisConstants;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.index.dependencies.simulink.DataDictionaryLoader;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.ContentIndexInputAnalysisStepBase;
import com.melnevo.index.resource.PreprocessorExpansionsIndex;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkSignalLabelIndex;
import com.melnevo.index.simulink.signal_type.SimulinkOutputDataTypeIndex;
import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityIndex;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.SimulinkCheckUtils;
import eu.galriro.check.util.clang.ClangUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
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
 * Base class for analysis steps that run checks on token elements. Determines
 * the elements to analyze and prepares the information required by the check
 * framework in the token element context.
 */
public abstract class CheckProcessorBase extends ContentIndexInputAnalysisStepBase {

    /**
     * Raw bytes keyed by uniform path; read both for Simulink model and dictionary content and for
     * serialized work items.
     */
    @IndexAccess(indexName = "binary-content", value = EIndexAccessMode.READ_ONLY)
    protected BinaryElementIndex binaryElementIndex;

    @IndexAccess(indexName = "simulink-output-data-type", value = EIndexAccessMode.READ_ONLY)
    protected SimulinkOutputDataTypeIndex simulinkOutputDataTypeIndex;

    @IndexAccess(indexName = "simulink-dimensionality", value = EIndexAccessMode.READ_ONLY)
    protected SimulinkDimensionalityIndex simulinkDimensionalityIndex;

    @IndexAccess(indexName = "simulink-signal-labels", value = EIndexAccessMode.READ_ONLY)
    protected SimulinkSignalLabelIndex simulinkSignalLabelIndex;

    @IndexAccess(indexName = "simulink-data-dict", value = EIndexAccessMode.READ_ONLY)
    protected SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

    @IndexAccess(indexName = "preprocessor-expansions", value = EIndexAccessMode.READ_ONLY)
    protected PreprocessorExpansionsIndex preprocessorExpansionsIndex;

    /**
     * Consulted only when PREPROCESSOR_EXPANSIONS is required, so files whose expansions changed
     * are analyzed again even when their own content did not change.
     */
    @DeltaSource(PreprocessorExpansionsIndex.class)
    protected KeyDelta preprocessorExpansionsIndexDelta;


    /**
     * Determines the analysis scope's uniform paths. This is based on the current
     * file content delta and the currently enabled checks.
     * Iterating over more files than necessary is acceptable
     * (i.e. adding all files instead of only files affected by enabled checks).
     */
    protected Set<String> determineTokenElementsToAnalyze(EnumSet<ECheckParameter> checkParametersRequired)
            throws StorageException {
        // Starts from content additions and changes; the set drops duplicates when the expansion
        // delta names the same paths again.
        Set<String> uniformPathsToAnalyze = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
        if (checkParametersRequired.contains(ECheckParameter.PREPROCESSOR_EXPANSIONS)) {
            uniformPathsToAnalyze.addAll(preprocessorExpansionsIndexDelta.getAddedOrChangedKeysAsStrings());
            // Paths whose expansions were deleted while the file itself still exists must be
            // checked again; e.g. expansions deleted for {a, b} and content deleted for {b} leaves
            // {a} to add.
            Set<String> existingFilesWhoseExpansionsAreRemoved = CollectionUtils.differenceSet(
                    preprocessorExpansionsIndexDelta.getDeletedKeysAsStrings(), contentDelta.getDeletedKeysAsStrings());

            uniformPathsToAnalyze.addAll(existingFilesWhoseExpansionsAreRemoved);
        }
        return uniformPathsToAnalyze;
    }

    /**
     * Determines deleted uniform paths. This is based on the current file content
     * delta.
     */
    protected List<String> determineDeletedElements() {
        // Only content deletions count here; a deletion in the expansions index alone is treated
        // above as a path to analyze again.
        return contentDelta.getDeletedKeysAsStrings();
    }

    /**
     * Each step runs only for the check parameters requested, except Simulink and work-item setup,
     * which depend on the language alone; the getRootEntity and getTypeResolution results are
     * discarded and the calls are made only so the context computes them before the checks run.
     */
    protected void prepareContext(TokenElementContext context, Set<ECheckParameter> checkParametersRequired)
            throws SolmeRioException {
        if (checkParametersRequired.contains(ECheckParameter.ABSTRACT_SYNTAX_TREE)) {
            context.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED);
        }
        if (checkParametersRequired.contains(ECheckParameter.TYPE_RESOLUTION)) {
            context.getTypeResolution(ECodeViewOption.FILTERED_PREPROCESSED);
        }
        // Clang is set up only when it is requested, supported for the language and not switched
        // off by the feature toggle.
        if (checkParametersRequired.contains(ECheckParameter.CLANG)
                && ClangUtils.CLANG_ENABLED_LANGUAGES.contains(context.getLanguage())
                && !EFeatureToggle.DISABLE_CLANG_JNI_CHECKS.isEnabled()) {
            context.ensureClangTranslationUnitWrapperInitialized();
        }
        // Model and dictionary both read the same bytes from the binary index; each creator does
        // nothing unless the path is of its own kind, so a model file never gets a dictionary set
        // from its bytes.
        if (context.getLanguage() == ELanguage.SIMULINK) {
            this.createSimulinkModel(context, binaryElementIndex.getContent(context.getUniformPath()));
            createSimulinkDataDictionary(context, binaryElementIndex.getContent(context.getUniformPath()));
        }
        if (WiaUtils.isWiaEnabledLanguage(context.getLanguage())) {
            prepareWiaContext(context);
        }
        if (checkParametersRequired.contains(ECheckParameter.PREPROCESSOR_EXPANSIONS)) {
            loadPreprocessorExpansions(preprocessorExpansionsIndex, context);
        }
    }

    /**
     * Replaces the context's expansions with the list stored under the element's own uniform path.
     */
    private static void loadPreprocessorExpansions(PreprocessorExpansionsIndex preprocessorExpansionsIndex,
                                                   TokenElementContext context) throws StorageException {
        String uniformPath = context.getUniformPath();
        List<PreprocessorTokenReplacement> expansions = preprocessorExpansionsIndex
                .getExpansionsForUniformPath(uniformPath);
        context.setPreprocessorExpansions(expansions);
    }

    /**
     * An accessor already on the context is kept; the new one reads from the binary index lazily,
     * on each lookup rather than up front.
     */
    private void prepareWiaContext(TokenElementContext context) {
        if (!context.hasWorkItemAccessor()) {
            context.setWorkItemAccessor(uniformPath -> getWorkItem(uniformPath));
        }
    }

    /**
     * Work items are stored as serialized MelnevoIssue objects in the binary content index under
     * their uniform path.
     */
    private MelnevoIssue getWorkItem(UniformPath uniformPath) throws CheckException {
        try {
            return StorageUtils.deserialize(binaryElementIndex.getContent(uniformPath));
        } catch (StorageException e) {
            // Storage failures are rethrown as CheckException so that work-item lookups fail
            // through the check framework's own exception type.
            throw new CheckException("Unable to load MelnevoIssue for uniform path: " + uniformPath, e);
        }
    }

    /**
     * Parses the bytes as a data dictionary only when the path names a dictionary file; any other
     * Simulink path leaves the context unchanged, and IO or model-building errors are wrapped
     * together with the path.
     */
    private static void createSimulinkDataDictionary(TokenElementContext context, byte[] value) throws SolmeRioException {
        Preconditions.checkArgument(context.getLanguage() == ELanguage.SIMULINK);
        if (context.getSimulinkContext().getSimulinkDataDictionaryForDictionaryFile().isPresent()) {
            // Already cached
            return;
        }

        String uniformPath = context.getUniformPath();
        try {
            if (SimulinkUtils.isSimulinkDataDictionary(uniformPath)) {

                ByteArrayInputStream inputStream = new ByteArrayInputStream(value);
                SimulinkDataDictionaryParser parser = new SimulinkDataDictionaryParser(inputStream, uniformPath);
                SimulinkDataDictionary dataDictionary = parser.parse();
                context.setSimulinkDataDictionary(dataDictionary);
            }
        } catch (IOException | SimulinkModelBuildingException e) {
            throw new SolmeRioException("Could not parse data dictionary " + uniformPath + ": " + e.getMessage(), e);
        }
    }

    /**
     * For a model path, parses the model without its related models, then attaches the referenced
     * data dictionaries and the output data types, signal dimensions and signal labels that other
     * indexes hold under the same uniform path.
     */
    private void createSimulinkModel(TokenElementContext context, byte[] binaryContent) throws SolmeRioException {
        Preconditions.checkArgument(context.getLanguage() == ELanguage.SIMULINK);
        if (context.getSimulinkContext().getSimulinkModelForModelFile().isPresent()) {
            // Already cached
            return;
        }

        String uniformPath = context.getUniformPath();
        try {
            if (SimulinkUtils.isSimulinkModelPath(uniformPath)) {
                SimulinkModel simulinkModel = SimulinkCheckUtils
                        .parseModelFromByteArrayWithoutRelatedModels(uniformPath, binaryContent);
                context.setSimulinkModel(simulinkModel);

                // Must follow parsing because the loader takes the parsed model; dictionaries are
                // resolved through the binary and data-dictionary indexes.
                DataDictionaryLoader dictionaryLoader = new DataDictionaryLoader(binaryElementIndex,
                        simulinkDataDictionaryIndex);
                context.setReferencedSimulinkDataDictionaries(
                        dictionaryLoader.getReferencedDataDictionariesSorted(simulinkModel));

                SimulinkResolvedDataTypes dataTypes = simulinkOutputDataTypeIndex.getResolvedDataTypes(uniformPath);
                context.setSimulinkOutputDataTypes(dataTypes);

                SimulinkResolvedDimensions dimensions = simulinkDimensionalityIndex.getSignalDimensions(uniformPath);
                context.setSimulinkDimensions(dimensions);

                SimulinkPropagatedSignalLabels signalLabels = simulinkSignalLabelIndex.getSignalLabels(uniformPath);
                context.setSimulinkSignalLabels(signalLabels);
            }
        } catch (IOException | SimulinkModelBuildingException e) {
            throw new SolmeRioException("Could not parse model " + uniformPath + ": " + e.getMessage(), e);
        }
    }

    /**
     * Architecture files are rejected first whatever their language; otherwise code languages,
     * Simulink and languages enabled for work items are accepted.
     */
    protected static boolean elementIsHandledByCheckFramework(BasicTokenElementInfo element) {
        String uniformPath = element.getUniformPath();
        if (UniformPathUtils.isArchitectureFile(uniformPath)) {
            return false;
        }

        ELanguage language = element.getLanguage();
        // containsCodeLanguage takes a collection, so the single language is wrapped in a
        // one-element set.
        return IndexBasedAnalysisConstants.containsCodeLanguage(Collections.singleton(language)) || language == ELanguage.SIMULINK
                || WiaUtils.isWiaEnabledLanguage(language);
    }

    /**
     * True when Clang was requested for a Clang-enabled language but the translation unit is not
     * initialized; unlike prepareContext, this test ignores the DISABLE_CLANG_JNI_CHECKS toggle,
     * so with the toggle on and no unit set elsewhere it reports failure.
     */
    protected static boolean clangParserInitializationFailed(Set<ECheckParameter> checkParameters, TokenElementContext context) {
        return checkParameters.contains(ECheckParameter.CLANG) && ClangUtils.CLANG_ENABLED_LANGUAGES.contains(context.getLanguage()) && !context.clangTranslationUnitWrapperIsInitialized();
    }
}
