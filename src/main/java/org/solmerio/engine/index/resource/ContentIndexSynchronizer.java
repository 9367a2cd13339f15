/*
 * Keeps the content index in step with the basic token element index: keys deleted from the input
 * are removed, and each added or changed element that is not hidden is rebuilt and written. The
 * rebuild filters the text, scans it, preprocesses C, Objective-C and ABAP tokens, shallow-parses
 * supported languages and may extend the details. The setter must run before process, since delta
 * and inputIndex are only set there. C-preprocessing inputs and caches live in fields and are
 * shared by every element handled by one instance.
 */
package org.solmerio.engine.index.resource;

import com.google.common.primitives.Ints;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.DefinitionsDetail;
import org.solmerio.engine.index.shared.element_details.HiddenTokenElementDetail;
import org.solmerio.engine.index.shared.element_details.ProjectModuleTokenElementDetail;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Processor for updating the content index and some supporting information from
 * the basic token element index.
 */
@ASolmeRioProcessor
public class ContentIndexSynchronizer extends SolmeRioProcessorBase {

	/** Name of VM option setting the maximum size of preprocessed tokens for one file */
	public static final String PREPROCESSED_TOKENS_LIMIT_VM_OPTION_NAME = "MELNEVO_PREPROCESSED_TOKENS_PER_FILE_LIMIT";

	/** Content index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "rw-index")
	public TokenElementIndex contentIndex;

	/** Meta index. */
	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index")
	public MetaIndex metaIndex;

	/** The delta between the input index and the content index. */
	private KeyDelta delta;

	/** Basic token index. */
	private BasicTokenElementIndex inputIndex;

	/**
	 * Filled lazily by loadCPreprocessingInputs on the first C or Objective-C element and reused
	 * for later ones.
	 */
	private FileIncludeLookup includeLookup = null;
	private DefinitionsDetail globalMacroDefinitions = null;

	/**
	 * Both collections last as long as the processor and go to every C preprocessor it creates, so
	 * entries made for one element are seen by later ones.
	 */
	private final Set<String> nonExistingPaths = new HashSet<>();
	private final Map<String, List<IToken>> cachedTokens = new HashMap<>();

	/** {@link SolmeRioParamDoc} */
	@ASolmeRioParameter(name = "basic-token-elements", minOccurrences = 1, maxOccurrences = 1)
	public void setBasicTokenElementIndex(@ASolmeRioAttribute(name = "r-index") BasicTokenElementIndex inputIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		this.delta = delta;
		this.inputIndex = inputIndex;
	}

	@Override
	public Void process() throws SolmeRioException {
		// Only keys that the content index actually holds are removed; deleted keys it never
		// stored are dropped by the lookup first.
		if (!delta.getDeletedKeys().isEmpty()) {
			
			Set<String> containedKeys = contentIndex.getContainedKeys(delta.getDeletedKeysAsStrings());
			contentIndex.removeValues(new ArrayList<>(containedKeys));
		}

		List<String> changedKeys = delta.getAddedOrChangedKeysAsStrings();
		// Deletions are already applied here, so with nothing added or changed the input index is
		// not read at all.
		if (changedKeys.isEmpty()) {
			return null;
		}

		List<BasicTokenElementInfo> elements = inputIndex.getValues(changedKeys);
		PairList<String, TokenElementInfo> values = new PairList<>();
		// Element i is paired with key i, so the looked-up values are used in the same order as
		// changedKeys.
		for (int i = 0; i < changedKeys.size(); i++) {
			BasicTokenElementInfo element = elements.get(i);
			if (shouldSkipElement(element)) {
				continue;
			}
			String uniformPath = changedKeys.get(i);
			// An element whose parse overflowed the stack gives an empty Optional and is left out
			// of the batch.
			createTokenElementInfo(element).ifPresent(tokenElement -> values.add(uniformPath, tokenElement));
		}

		// All rebuilt elements are written in one call, after the whole loop.
		contentIndex.setValues(values);
		return null;
	}

	/** Returns true iff the given element is a project module */
	private static boolean isProjectModule(BasicTokenElementInfo element) {
		return element.getFirstDetailOfType(ProjectModuleTokenElementDetail.class) != null;
	}

	/** Returns true if these elements should not be processed any further */
	private static boolean shouldSkipElement(BasicTokenElementInfo element) {
		return element.getFirstDetailOfType(HiddenTokenElementDetail.class) != null;
	}

	/** Transforms the basic element info into a {@link TokenElementInfo} */
	private Optional<TokenElementInfo> createTokenElementInfo(BasicTokenElementInfo element) throws StorageException {
		List<Deletion> filterDeletions = element.getFilterDeletions();
		
		if (isProjectModule(element)) {
			
			// A project module gets one deletion over its whole text, from 0 to its length,
			// replacing the stored deletions, so all of its text counts as filtered.
			filterDeletions = Collections.singletonList(new Deletion(0, element.getText().length(), false));
		}
		
		StringOffsetTransformer transformer = new StringOffsetTransformer(filterDeletions);
		String filteredText = transformer.filterString(element.getText());
		// Tokens come from the filtered text, while the stored info keeps the unfiltered text plus
		// the deletions that map between the two.
		List<IToken> tokens = ScannerUtils.getTokens(filteredText, element.getLanguage(), element.getUniformPath());
		List<IToken> preprocessedTokens = preprocess(tokens, element);

		// Stays null for languages without a shallow parser.
		List<ShallowEntity> entities = null;
		if (ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			try {
				entities = ShallowParserFactory.createParser(element.getLanguage()).parseTopLevel(preprocessedTokens);
			} catch (ShallowParserException e) {
				// The language was checked just before, so reaching this assertion means the
				// factory contradicted supportsLanguage.
				CCSMAssert.fail("Can not happen, as we checked for language before!");
			} catch (StackOverflowError e) {
				// Very deep nesting can exhaust the stack while parsing; the element is logged and
				// skipped instead of failing the whole run.
				getLogger().error("Skipping element which had exception while parsing: " + element.getUniformPath(), e);
				return Optional.empty();
			}
		}

		List<TokenElementDetailBase> elementDetails = getAndExtendElementDetails(element, entities);

		return Optional.of(new TokenElementInfo(element.getUniformPath(), element.getLanguage(), element.getText(),
				filterDeletions, elementDetails, preprocessedTokens, entities));
	}

	/** Get details for token elements, potentially extending the list of details based on entities */
	private List<TokenElementDetailBase> getAndExtendElementDetails(BasicTokenElementInfo element, List<ShallowEntity> entities) {
		// Only IEC 61131 elements with at least one parsed entity get extra details derived from
		// the entities; all others keep their stored details.
		if(element.getLanguage() == ELanguage.IEC61131 && !entities.isEmpty()) {
			return IEC61131ContentUtils.getAndExtendIecDetails(element.getDetails(), entities);
		}
		return element.getDetails();
	}

	/** Preprocess input token list */
	private List<IToken> preprocess(List<IToken> tokens, BasicTokenElementInfo element) throws StorageException {
		IPreprocessor preprocessor;
		switch (element.getLanguage()) {
		case CPP:
		case OBJECTIVE_C:
			// Must run before the preprocessor is built, because it supplies the include lookup
			// and global macro definitions passed in.
			loadCPreprocessingInputs();
			preprocessor = new IndexAwareCPreprocessor(element, includeLookup, globalMacroDefinitions, getLogger(), nonExistingPaths, cachedTokens,
					inputIndex);
			((IndexAwareCPreprocessor) preprocessor).setUniformPath(element.getUniformPath());
			break;
		case ABAP:
			preprocessor = new AbapPreprocessor();
			break;
		default:
			// Other languages keep their scanned tokens and skip the size limit check.
			return tokens;
		}
		List<IToken> preprocessedTokens = preprocessor.preprocess(element.getUniformPath(), tokens);
		// May empty the returned list in place.
		clearIfLimitExceeded(preprocessedTokens, element.getUniformPath());
		return preprocessedTokens;
	}

	/** If the input list is larger than the limit set via VM options, clear it */
	private static void clearIfLimitExceeded(List<IToken> preprocessedTokens, String uniformPath) {
		// The limit is read from the system property on every call, with 10000000 as the default;
		// a value that is not a number gives null and fails the next assertion.
		Integer tokensLimit = Ints.tryParse(System.getProperty(PREPROCESSED_TOKENS_LIMIT_VM_OPTION_NAME, "10000000"));
		CCSMAssert.isNotNull(tokensLimit, () -> "The VM Option " + PREPROCESSED_TOKENS_LIMIT_VM_OPTION_NAME + " can't be parsed. Value: "
				+ System.getenv().getOrDefault(PREPROCESSED_TOKENS_LIMIT_VM_OPTION_NAME, "none"));
		// Zero is accepted and makes any non-empty result be cleared.
		CCSMAssert.isTrue(tokensLimit >= 0,  () -> "The VM Option " + PREPROCESSED_TOKENS_LIMIT_VM_OPTION_NAME + " must be a positive, non-zero integer. It is " + tokensLimit);
		// For example, with the default limit, 10000001 tokens exceeds it, so the list is emptied
		// and a warning is logged, while exactly 10000000 tokens are kept.
		if (preprocessedTokens.size() > tokensLimit) {
			// The count is saved before clearing so the warning can report it.
			int tokenCount = preprocessedTokens.size();
			preprocessedTokens.clear();
			LogManager.getLogger()
					.warn("Preprocessing generated " + tokenCount + " tokens in " + uniformPath
							+ ". The limit is configured at " + tokensLimit + ". Ignoring content in this file.");
		}
	}

	/** Load input information for C preprocessing */
	private void loadCPreprocessingInputs() throws StorageException {
		// Both inputs are reloaded if either is missing, so if the meta index yields null the load
		// repeats on the next C element.
		if(includeLookup == null || globalMacroDefinitions == null) {
			includeLookup = new FileIncludeLookup(inputIndex.getAllKeys());
			globalMacroDefinitions = metaIndex.getValue(DefinitionsDetail.class);
		}
	}

}
