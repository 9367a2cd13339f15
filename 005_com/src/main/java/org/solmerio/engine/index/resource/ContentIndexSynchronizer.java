package org.solmerio.engine.index.resource;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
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
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes the content repository with the metadata contained in the input
 * indexes.
 * 
 * <p>
 * If the input indexes contain files that have changed since the last
 * execution, this processor will (re-)parse symbols and store this in the
 * content index. If a file has been added, it will be added to the content
 * index. If a file has been removed, it will remove it from the content index.
 * </p>
 */
@ASolmeRioProcessor
public class ContentIndexSynchronizer extends SolmeRioProcessorBase {

	/**
	 * Index where we store the file's content and additional metadata (such as
	 * parsed symbols).
	 */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "rw-index")
	public TokenElementIndex contentIndex;

	// needed for includes resolution and global preprocessor macros
	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index")
	public MetaIndex metaIndex;

	/** Delta to update */
	private KeyDelta delta;

	private BasicTokenElementIndex inputIndex;

	/**
	 * Index for resolving includes. Built lazily when there is a change in C or
	 * C++ files since the last run.
	 */
	private FileIncludeLookup includeLookup = null;

	/**
	 * Global macro definitions. Loaded lazily when there is a change in C or C++
	 * files since the last run.
	 */
	private DefinitionsDetail globalMacroDefinitions = null;

	/** Dead include paths which should be skipped. */
	private final Set<String> nonExistingPaths = new HashSet<>();

	/**
	 * Contains cached preprocessed tokens for include paths. This speeds up the
	 * preprocessing process as include files might occur multiple times.
	 */
	private final Map<String, List<IToken>> cachedTokens = new HashMap<>();

	/**
	 * Set the input index and delta.
	 */
	@ASolmeRioParameter(name = "basic-token-elements", minOccurrences = 1, maxOccurrences = 1)
	public void setBasicTokenElementIndex(@ASolmeRioAttribute(name = "r-index") BasicTokenElementIndex inputIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		this.delta = delta;
		this.inputIndex = inputIndex;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Remove deleted keys from store
		if (!delta.getDeletedKeys().isEmpty()) {
			// Only keys still in the content index are removed, so deletions of keys that were
			// never stored, such as hidden elements, are skipped.
			Set<String> containedKeys = contentIndex.getContainedKeys(delta.getDeletedKeysAsStrings());
			contentIndex.removeValues(new ArrayList<>(containedKeys));
		}

		List<String> changedKeys = delta.getAddedOrChangedKeysAsStrings();
		// When nothing was added or changed, the removals above are the whole update.
		if (changedKeys.isEmpty()) {
			return null;
		}

		// This relies on the returned values lining up with changedKeys by index; the loop pairs
		// elements.get(i) with changedKeys.get(i).
		List<BasicTokenElementInfo> elements = inputIndex.getValues(changedKeys);

		PairList<String, TokenElementInfo> values = new PairList<>();
		for (int i = 0; i < changedKeys.size(); i++) {
			BasicTokenElementInfo element = elements.get(i);
			// Hidden elements are not written to the content index at all, so any earlier entry
			// under that key stays as it was.
			if (shouldSkipElement(element)) {
				continue;
			}

			String uniformPath = changedKeys.get(i);

			// Elements whose parsing overflowed the stack are left out of the write, so the
			// content index keeps its previous value for that path.
			createTokenElementInfo(element).ifPresent(tokenElement -> values.add(uniformPath, tokenElement));
		}

		contentIndex.setValues(values);
		return null;
	}

	/**
	 * Returns true if element carries a {@link ProjectModuleTokenElementDetail}.
	 */
	private static boolean isProjectModule(BasicTokenElementInfo element) {
		return element.getFirstDetailOfType(ProjectModuleTokenElementDetail.class) != null;
	}

	/**
	 * Elements tagged with a {@link HiddenTokenElementDetail} should be excluded
	 * from index.
	 */
	private static boolean shouldSkipElement(BasicTokenElementInfo element) {
		return element.getFirstDetailOfType(HiddenTokenElementDetail.class) != null;
	}

	/**
	 * Turn an element info from the store into a token element info containing all
	 * required information. Returns an empty Optional if the file should not be
	 * processed at all (e.g. struggles to parse it).
	 */
	private Optional<TokenElementInfo> createTokenElementInfo(BasicTokenElementInfo element)
			throws StorageException {

		List<Deletion> filterDeletions = element.getFilterDeletions();
		// One deletion spanning the whole text, for example Deletion(0, 120, false) for a
		// 120-character text, makes the filtered text empty. A project module therefore yields no
		// tokens, while its full original text is still stored.
		if (isProjectModule(element)) {
			// sources have already been filtered
			// adapt filter deletion for ProjectModule to cover everything
			filterDeletions = Collections.singletonList(new Deletion(0, element.getText().length(), false));
		}

		StringOffsetTransformer transformer = new StringOffsetTransformer(filterDeletions);

		String filteredText = transformer.filterString(element.getText());

		List<IToken> tokens = ScannerUtils.getTokens(filteredText, element.getLanguage(), element.getUniformPath());

		List<IToken> preprocessedTokens = preprocess(tokens, element);

		// This stays null for languages without a shallow parser, and the token element info is
		// built with null entities.
		List<ShallowEntity> entities = null;
		if (ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			try {
				entities = ShallowParserFactory.createParser(element.getLanguage()).parseTopLevel(preprocessedTokens);
			} catch (ShallowParserException e) {
				// supportsLanguage was checked just above, so a parser exception is treated as an
				// internal error, not as bad input.
				CCSMAssert.fail("Can not happen, as we checked for language before!");
			} catch (StackOverflowError e) {
				getLogger().error("Skipping element which had exception while parsing: " + element.getUniformPath(), e);
				return Optional.empty();
			}
		}

		// The unfiltered text and the deletions are stored together, so offsets in the filtered
		// tokens can be mapped back to the original text.
		return Optional.of(new TokenElementInfo(element.getUniformPath(), element.getLanguage(), element.getText(),
				filterDeletions, element.getDetails(), preprocessedTokens, entities));
	}

	/**
	 * Let appropriate preprocessor process the tokens. If no preprocessor matches
	 * the {@link ELanguage}, the tokens are returned as-is.
	 */
	private List<IToken> preprocess(List<IToken> tokens, BasicTokenElementInfo element) throws StorageException {

		IPreprocessor preprocessor;

		switch (element.getLanguage()) {
		case CPP:
		case OBJECTIVE_C:
			// The include lookup and macro definitions are loaded only when the first C/C++ or
			// Objective-C file appears, so runs without such files never read all keys.
			loadCPreprocessingInputs();
			// The dead-path set and the token cache are shared across all files of this run, so an
			// include path that failed or was already preprocessed is not looked up again.
			preprocessor = new IndexAwareCPreprocessor(element, includeLookup, globalMacroDefinitions, getLogger(),
					nonExistingPaths, cachedTokens, inputIndex);
			break;
		case ABAP:
			preprocessor = new AbapPreprocessor();
			break;
		default:
			// No preprocessor running
			return tokens;
		}

		return preprocessor.preprocess(element.getUniformPath(), tokens);
	}

	/**
	 * Initialize preprocessing inputs, that is {@link #includeLookup} and
	 * {@link #globalMacroDefinitions}, if they havent been initialized yet.
	 */
	private void loadCPreprocessingInputs() throws StorageException {
		// Both inputs are reloaded if either one is still null. A missing macro definitions value
		// therefore rebuilds the include lookup on every C-family file.
		if (includeLookup == null || globalMacroDefinitions == null) {
			includeLookup = new FileIncludeLookup(inputIndex.getAllKeys());
			globalMacroDefinitions = metaIndex.getValue(DefinitionsDetail.class);
		}
	}

}
