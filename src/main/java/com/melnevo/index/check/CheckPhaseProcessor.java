package com.melnevo.index.check;

import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Runs global extraction phases on the added or changed elements and stores the extracted values in an index, so
 * they can be used later by checks that need them.
 */
@ASolmeRioProcessor
public class CheckPhaseProcessor extends CheckProcessorBase {

	/** The extraction phases to execute. */
	private final List<IGlobalExtractionPhase<?, ?>> phases = new ArrayList<>();

	/** The context for custom checks execution. */
	private TokenElementContext context;

	/**
	 * Stores the list of extracted values by file path and extraction phase. We have this buffer in the processor so we
	 * can process all files first and only then update the index with the values in one bulk request.
	 */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> extractedValues = new HashMap<>();

	/** The index in which the values should be stored. */
	@ASolmeRioFieldParameter(parameter = "check-phase-results", attribute = "rw-index")
	public CheckPhaseResultIndex resultIndex;

	/** Adds all the phases to be executed by the processor. */
	@ASolmeRioParameter(name = "phase")
	public void addPhaseClassName(@ASolmeRioAttribute(name = "name") String name) throws SolmeRioException {
		try {
			// The phase class needs a public no-argument constructor; any reflection failure
			// aborts configuration with a SolmeRioException.
			Class<?> phaseClass = Class.forName(name);
			phases.add((IGlobalExtractionPhase<?, ?>) phaseClass.getConstructor().newInstance());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new SolmeRioException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Without phases nothing is removed or stored, so results of deleted files are left in the
		// index as well.
		if (phases.isEmpty()) {
			return null;
		}

		// Process deleted files to remove their associated phase results from the index.
		// Updated and added files will be handled together to save time for parsing the AST
		// and creating type tracking
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			// Deleted paths are removed for every configured phase regardless of language.
			resultIndex.remove(contentDelta.getDeletedKeysAsStrings(),
					CollectionUtils.map(phases, Object::getClass));
		}

		context = new TokenElementContext(getLogger());

		List<TokenElementInfo> elements = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());

		for (TokenElementInfo tokenElementInfo : elements) {
			processElement(tokenElementInfo);
		}

		if (!extractedValues.isEmpty()) {
			// All elements are stored in one bulk request after processing, so nothing is written
			// if processing throws earlier.
			resultIndex.storeValues(extractedValues);
		}

		return null;
	}

	/** Processes a single element. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void processElement(TokenElementInfo element) throws SolmeRioException {
		// NOTE: the checks are intentionally skipped for architecture files, to not
		// trigger rules on the rule files.
		if (ArchitectureDefinition.isArchitectureFile(element.getUniformPath())) {
			return;
		}

		// re-use the same context for all elements to reduce runtime overhead.
		context.reset(element);

		// The syntax tree and type tracking are built once per element and shared by all phases.
		createUnfilteredAbstractSyntaxTree(context);
		createTypeTracking(context);

		for (IGlobalExtractionPhase<?, ?> phase : phases) {
			if (!phase.getLanguages().contains(element.getLanguage())) {
				// Phases not supporting the element's language leave no entry for that path.
				continue;
			}

			getProcessorInfo().getProfilingMonitor().startProfiling(phase.getClass().getSimpleName());

			try {
				// A phase that throws is logged and skipped for this element only; other phases
				// and elements still run.
				List<?> values = phase.extract(context);
				extractedValues.computeIfAbsent((Class) phase.getClass(), (x) -> new PairList<>())
						.add(element.getUniformPath(), values);
			} catch (Throwable e) {
				getLogger().error("Error executing custom check '" + phase.getClass().getCanonicalName() + "' on "
						+ element + ". Skipping check.", e);
			}

			// Profiling stops after the try block so it is always closed, even when the phase
			// failed.
			getProcessorInfo().getProfilingMonitor().stopProfiling(phase.getClass().getSimpleName());
		}
	}

}
