package com.melnevo.index.check;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.util.clang.ClangTranslationUnitWrapper;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * The context for one token element / text element
 */
public class TokenElementContext implements ITokenElementContext {

	/** The logger. */
	private final ISolmeRioLogger logger;

	/** The token element. */
	private TokenElementInfo tokenElement = null;

	/**
	 * The abstract syntax tree of the root shallow entity for the
	 * {@link ECodeViewOption#FILTERED} view.
	 */
	private List<ShallowEntity> abstractSyntaxTree = null;

	/** The type resolution. */
	private ITypeResolution typeResolution = null;

	/**
	 * The root entity of the AST for the {@link ECodeViewOption#FILTERED} view.
	 */
	private DocumentRootShallowEntity rootEntity = null;

	/** The AST for the {@link ECodeViewOption#UNFILTERED_PREPROCESSED} view. */
	private List<ShallowEntity> unfilteredAbstractSyntaxTree = null;

	/** The type resolution with unfiltered tokens */
	private ITypeResolution unfilteredTypeResolution = null;

	/**
	 * The root shallow entity of the AST for the
	 * {@link ECodeViewOption#UNFILTERED_PREPROCESSED} view.
	 */
	private DocumentRootShallowEntity unfilteredRootEntity = null;

	/** Filtered preprocessed root shallow entity. */
	private DocumentRootShallowEntity filteredPreprocessedRootEntity = null;

	/** The unfiltered tokens. */
	private List<IToken> unfilteredTokens = new ArrayList<IToken>();

	/** The filtered text */
	private String filteredText = null;

	/** Transforms offsets between filtered and unfiltered strings. */
	protected StringOffsetTransformer offsetTransformer;

	/** The unfiltered {@link LineOffsetConverter}. */
	protected LineOffsetConverter unfilteredLineOffsetConverter;

	/** The filtered {@link LineOffsetConverter}. */
	protected LineOffsetConverter filteredLineOffsetConverter;

	/** The type resolution with filtered and preprocessed tokens. */
	private ITypeResolution preprocessedFilteredTypeResolution;

	/** The clang translation unit. */
	private ClangTranslationUnitWrapper clangTranslationUnitWrapper = null;

	/** Constructor. */
	public TokenElementContext(ISolmeRioLogger logger) {
		// A logger is required because getLogger hands it out without checking it.
		CCSMAssert.isNotNull(logger);
		this.logger = logger;
	}

	/**
	 * Reset for a new token element (or text element).
	 */
	public void reset(TokenElementInfo tokenElement) {
		CCSMAssert.isNotNull(tokenElement);

		this.tokenElement = tokenElement;
		// Every piece of state derived from the previous element is cleared, so no AST, root
		// entity or type resolution carries over to the new element.
		abstractSyntaxTree = null;
		unfilteredAbstractSyntaxTree = null;
		rootEntity = null;
		unfilteredRootEntity = null;
		filteredPreprocessedRootEntity = null;
		typeResolution = null;
		unfilteredTypeResolution = null;
		preprocessedFilteredTypeResolution = null;
		clangTranslationUnitWrapper = null;
		// This is null rather than an empty list, so UNFILTERED tokens fail the assertion in
		// getTokens until setUnfilteredTokens is called for this element.
		unfilteredTokens = null;

		// The order matters: the filtered text is produced by the offset transformer, and the
		// filtered line converter is built from that filtered text.
		offsetTransformer = new StringOffsetTransformer(tokenElement.getFilterDeletions());
		unfilteredLineOffsetConverter = new LineOffsetConverter(tokenElement.getText());
		filteredText = offsetTransformer.filterString(tokenElement.getText());
		filteredLineOffsetConverter = new LineOffsetConverter(filteredText);
	}

	/**
	 * {@inheritDoc}
	 */
	public TokenElementInfo getTokenElement() {
		return tokenElement;
	}

	@Override
	public ELanguage getLanguage() {
		return tokenElement.getLanguage();
	}

	@Override
	public String getUniformPath() {
		return tokenElement.getUniformPath();
	}

	public boolean hasAbstractSyntaxTree(ECodeViewOption.ETextViewOption textViewOption) {
		switch (textViewOption) {
		case FILTERED_CONTENT:
			return abstractSyntaxTree != null;
		case UNFILTERED_CONTENT:
			// The filtered case checks the list and this case checks the root entity. Each setter
			// assigns both together, so either test gives the same answer.
			return unfilteredRootEntity != null;
		default:
			// This is reached only for an enum constant not handled above.
			CCSMAssert.fail("Unknown enum element: " + textViewOption.name());
			return false;
		}
	}

	/**
	 * Set the filtered AST
	 */
	public void setAbstractSyntaxTree(List<ShallowEntity> abstractSyntaxTree) {
		CCSMAssert.isNotNull(abstractSyntaxTree, "abstractSyntaxTree must not be null");
		this.abstractSyntaxTree = abstractSyntaxTree;
		// The root entity is named after the element name of the uniform path and wraps the given
		// list as its children.
		this.rootEntity = new DocumentRootShallowEntity(getElementName());
		rootEntity.setChildren(abstractSyntaxTree);
	}

	/** Returns the element name for the current element. */
	private String getElementName() {
		return UniformPathUtils.getElementName(tokenElement.getUniformPath());
	}

	/**
	 * Set the unfiltered AST
	 */
	public void setUnfilteredAbstractSyntaxTree(List<ShallowEntity> unfilteredAbstractSyntaxTree) {
		CCSMAssert.isNotNull(unfilteredAbstractSyntaxTree);
		this.unfilteredAbstractSyntaxTree = unfilteredAbstractSyntaxTree;
		this.unfilteredRootEntity = new DocumentRootShallowEntity(getElementName());
		unfilteredRootEntity.setChildren(unfilteredAbstractSyntaxTree);
	}

	/** Set the unfiltered tokens */
	public void setUnfilteredTokens(List<IToken> unfilteredTokens) {
		CCSMAssert.isNotNull(unfilteredTokens);
		// The tokens are copied, so later changes to the caller's list do not affect this context.
		this.unfilteredTokens = new ArrayList<IToken>(unfilteredTokens);
	}

	/** {@inheritDoc} */
	public String getCheckName() {
		// This fixed name appears in the assertion message of getRootEntity.
		return "phase";
	}

	/** {@inheritDoc} */
	public boolean hasTypeTracking() {
		// Only the FILTERED type resolution counts here. The unfiltered and preprocessed ones are
		// not considered.
		return typeResolution != null;
	}

	/**
	 * Set the type resolution
	 */
	public void setTypeResolution(ITypeResolution typeResolution) {
		CCSMAssert.isNotNull(typeResolution);
		this.typeResolution = typeResolution;
	}

	/**
	 * Set the type resolution with unfiltered tokens
	 */
	public void setUnfilteredTypeResolution(ITypeResolution unfilteredTypeResolution) {
		CCSMAssert.isNotNull(unfilteredTypeResolution);
		this.unfilteredTypeResolution = unfilteredTypeResolution;
	}

	/**
	 * Set the type resolution with filtered and preprocessed tokens
	 */
	public void setPreprocessedFilteredTypeResolution(ITypeResolution preprocessedFilteredTypeResolution) {
		CCSMAssert.isNotNull(preprocessedFilteredTypeResolution);
		this.preprocessedFilteredTypeResolution = preprocessedFilteredTypeResolution;
	}

	/** Creates the clang translation unit of the element unless it exists. */
	public void ensureClangTranslationUnitWrapperInitialized() throws SolmeRioException {
		if (clangTranslationUnitWrapper == null) {
			clangTranslationUnitWrapper = ClangTranslationUnitWrapper.createForContext(this);
		}
	}

	/** {@inheritDoc} */
	@Override
	public ClangTranslationUnitWrapper getClangTranslationUnitWrapper() {
		CCSMAssert.isNotNull(clangTranslationUnitWrapper,
				"Check that ECheckParameter.CLANG has been set as parameter for the check " + getCheckName());
		return clangTranslationUnitWrapper;
	}

	/** {@inheritDoc} */
	@Override
	public ILogger getLogger() {
		return logger;
	}

	/** {@inheritDoc} */
	@Override
	public List<IToken> getTokens(ECodeViewOption view) {
		switch (view) {
		case UNFILTERED:
			CCSMAssert.isNotNull(unfilteredTokens, "Unfiltered tokens not set");
			// Callers get a read-only view of the copied list.
			return CollectionUtils.asUnmodifiable(unfilteredTokens);
		case FILTERED:
			return tokenElement.getTokens();
		case FILTERED_PREPROCESSED:
			return tokenElement.getPreprocessedTokens();
		case UNFILTERED_PREPROCESSED:
			// This is computed on every call from the unfiltered tokens and is not cached in this
			// class.
			return calculateLocalPreprocessedTokens(this.unfilteredTokens);
		}
		// Every constant is handled above. This line exists only because the switch has no
		// default, and it is reached only for a newly added constant.
		throw new AssertionError("Missing case for " + view);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation returns the filtered text for
	 * {@link ECodeViewOption.ETextViewOption#FILTERED_CONTENT} and the unfiltered
	 * text of the token element for
	 * {@link ECodeViewOption.ETextViewOption#UNFILTERED_CONTENT}.
	 */
	@Override
	public String getTextContent(ECodeViewOption.ETextViewOption view) {
		switch (view) {
		case FILTERED_CONTENT:
			// The filtered text was computed once in reset.
			return filteredText;
		case UNFILTERED_CONTENT:
			return tokenElement.getText();
		}
		throw new AssertionError("Missing case for " + view);
	}

	/** {@inheritDoc} */
	@Override
	public ShallowEntity getRootEntity(ECodeViewOption view) {
		// UNFILTERED has no root entity here and falls through to the error below.
		switch (view) {
		case FILTERED:
			CCSMAssert.isNotNull(abstractSyntaxTree,
					"abstractSyntaxTree must not be null. "
							+ "Check that ECheckParameter.ABSTRACT_SYNTAX_TREE has been set as "
							+ "parameter for the check " + getCheckName());
			CCSMAssert.isNotNull(this.rootEntity, "rootEntity must not be null");
			return rootEntity;
		case FILTERED_PREPROCESSED:
			return getFilteredPreprocessedRootEntity();
		case UNFILTERED_PREPROCESSED:
			CCSMAssert.isNotNull(this.unfilteredRootEntity);
			return this.unfilteredRootEntity;
		}
		throw new AssertionError("The ECodeViewOption " + view + " is not supported.");
	}

	/** Returns (preprocessed) filtered root entity. */
	private ShallowEntity getFilteredPreprocessedRootEntity() {
		// The root entity is built lazily on first use and kept until the next reset.
		if (filteredPreprocessedRootEntity == null) {
			CCSMAssert.isNotNull(this.tokenElement.getShallowEntitiesWithPreprocessorTokens());
			this.filteredPreprocessedRootEntity = new DocumentRootShallowEntity(getElementName());
			this.filteredPreprocessedRootEntity
					.setChildren(this.tokenElement.getShallowEntitiesWithPreprocessorTokens());
		}
		return filteredPreprocessedRootEntity;
	}

	/** {@inheritDoc} */
	@Override
	public List<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view) {
		switch (view) {
		case FILTERED:
			CCSMAssert.isNotNull(this.abstractSyntaxTree);
			return this.abstractSyntaxTree;
		case FILTERED_PREPROCESSED:
			// This goes through the lazily built root entity, so its children are the element's
			// shallow entities with preprocessor tokens.
			return getFilteredPreprocessedRootEntity().getChildren();
		case UNFILTERED_PREPROCESSED:
			CCSMAssert.isNotNull(this.unfilteredAbstractSyntaxTree);
			return this.unfilteredAbstractSyntaxTree;
		}
		throw new AssertionError("The ECodeViewOption " + view + " is not supported.");
	}

	/** {@inheritDoc} */
	@Override
	public ITypeResolution getTypeResolution(ECodeViewOption view) {
		switch (view) {
		case FILTERED:
			CCSMAssert.isNotNull(typeResolution);
			return this.typeResolution;
		case FILTERED_PREPROCESSED:
			CCSMAssert.isNotNull(preprocessedFilteredTypeResolution);
			return preprocessedFilteredTypeResolution;
		case UNFILTERED_PREPROCESSED:
			CCSMAssert.isNotNull(unfilteredTypeResolution);
			return unfilteredTypeResolution;
		}
		throw new AssertionError("The ECodeViewOption " + view + " is not supported.");
	}
}
