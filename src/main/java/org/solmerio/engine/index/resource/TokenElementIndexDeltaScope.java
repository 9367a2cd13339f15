package org.solmerio.engine.index.resource;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.base.ITextFilter;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.engine.sourcecode.resource.TokenContainer;
import org.solmerio.engine.sourcecode.resource.TokenElement;
import org.solmerio.engine.sourcecode.resource.TokenResourceSelector;
import org.solmerio.lib.commons.clone.DeepCloneException;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This processor provides a scope of token elements based on the delta of a
 * token element content index.
 */
@ASolmeRioProcessor(description = "This processor provides a scope of token elements based on the delta of a token element content index.")
public class TokenElementIndexDeltaScope extends ContentIndexInputProcessorBase {

	/** Lenient mode for nonexisting elements passed to getValues(). */
	@ASolmeRioFieldParameter(parameter = "lenient", attribute = "mode", optional = true, description = "If this is true, non-existing elements will be silently ignored instead of causing an exception")
	public boolean lenientMode = false;

	/** {@inheritDoc} */
	@Override
	public ITokenResource process() throws SolmeRioException {
		List<String> deltaKeys = getDeltaKeys();

		// The strict flag is the inverse of lenientMode, so lookups are strict unless lenient mode
		// is set. Any null entries in the result are dropped by convertToElements.
		List<TokenElementInfo> tokenElementInfos = contentIndex
				.getValues(deltaKeys, !lenientMode);

		List<ITokenElement> elements = convertToElements(tokenElementInfos);

		// With no elements the selector is never run, and an empty container named "empty" is
		// returned instead.
		if (elements.isEmpty()) {
			return new TokenContainer("empty");
		}

		// Every element becomes a root of the selector, and its result is cast to ITokenResource.
		TokenResourceSelector selector = new TokenResourceSelector();
		for (IResource resource : elements) {
			selector.addRoot(resource);
		}

		return (ITokenResource) selector.process();
	}

	/**
	 * Returns the keys for the deltas to be processed. Subclasses can override
	 * this to handle other (artificial) deltas.
	 */
	protected List<String> getDeltaKeys() {
		// Only added or changed keys are used by default, so deleted keys never enter the scope.
		return getContentDeltaKeys();
	}

	/** Helper function to get added/changed keys from contentDelta */
	protected List<String> getContentDeltaKeys() {
		return contentDelta.getAddedOrChangedKeysAsStrings();
	}

	/**
	 * Restrict the given keys to elements that are potentially code key must
	 * belong to element with language other than {@link ELanguage#TEXT} or
	 * {@link ELanguage#LINE}.
	 */
	public static Set<String> reduceToCodePaths(Collection<String> paths) {
		Set<String> result = new HashSet<String>();
		for (String path : paths) {
			// Paths whose language cannot be derived are dropped along with TEXT and LINE. Because
			// the result is a set, duplicate paths collapse into one.
			ELanguage language = ELanguage.fromPath(path);
			if (language == null || language == ELanguage.TEXT
					|| language == ELanguage.LINE) {
				continue;
			}
			result.add(path);
		}

		return result;
	}

	/**
	 * Converts a collection of {@link TokenElementInfo} to a list of
	 * {@link ITokenElement}.
	 */
	public static List<ITokenElement> convertToElements(
			Collection<TokenElementInfo> elementInfos) {
		List<ITokenElement> elements = new ArrayList<ITokenElement>();
		for (TokenElementInfo info : elementInfos) {
			// Null infos are skipped, so the returned list can be shorter than the input and no
			// longer lines up with it by position.
			if (info != null) {
				elements.add(convertToElement(info));
			}
		}
		return elements;
	}

	/** Converts a single {@link TokenElementInfo} into an {@link ITokenElement} */
	public static ITokenElement convertToElement(
			TokenElementInfo tokenElementInfo) {
		return new IndexTokenElement(tokenElementInfo);
	}

	/** A token element using token information from an index. */
	public static final class IndexTokenElement extends TokenElement {

		/** The token element info. */
		private final TokenElementInfo tokenElementInfo;

		/** Constructor. */
		public IndexTokenElement(TokenElementInfo tokenElementInfo) {
			// upload to index assures that all files are UTF-8 encoded
			super(new TokenElementInfoContentAccessor(tokenElementInfo),
					FileSystemUtils.UTF8_CHARSET, tokenElementInfo.getLanguage(),
					new TokenElementInfoTextFilter(tokenElementInfo));
			// The content accessor and the text filter are both built from this info. Text,
			// tokens, shallow entities and deletions all come from the index, not from a file.
			this.tokenElementInfo = tokenElementInfo;
		}

		/** Copy constructor. */
		protected IndexTokenElement(IndexTokenElement other)
				throws DeepCloneException {
			super(other);
			// The copy shares the same info instance with the original.
			this.tokenElementInfo = other.tokenElementInfo;
		}

		/** {@inheritDoc} */
		@Override
		public String getUnfilteredTextContent() {
			// The unfiltered text is read straight from the stored info, not decoded from
			// getContent().
			return tokenElementInfo.getText();
		}

		/** Returns the tokens stored in the token element info. */
		public UnmodifiableList<IToken> getTokens(ISolmeRioLogger logger) {
			// The logger argument is unused because the tokens are already stored in the info.
			return tokenElementInfo.getTokens();
		}

		/** {@inheritDoc} */
		@Override
		public UnmodifiableList<ShallowEntity> getShallowEntities(
				ISolmeRioLogger logger) {
			return tokenElementInfo.getShallowEntities();
		}

		/** {@inheritDoc} */
		@Override
		public TokenElement deepClone() throws DeepCloneException {
			return new IndexTokenElement(this);
		}

	}

	/** This text filter returns the deletions from a token element info. */
	public static final class TokenElementInfoTextFilter implements ITextFilter {

		/** The deletions. */
		private final List<Deletion> deletions;

		/** Constructor. */
		public TokenElementInfoTextFilter(TokenElementInfo tokenElementInfo) {
			this.deletions = tokenElementInfo.getFilterDeletions();
		}

		/** {@inheritDoc} */
		public List<Deletion> getDeletions(String content,
				String elementUniformPath) {
			// The same deletions are returned whatever content and path are passed. They only
			// match the text stored in the info.
			return deletions;
		}
	}

	/** Content accessor for text borrowed from token element info. */
	public static final class TokenElementInfoContentAccessor implements
			IContentAccessor {

		/** The token element info. */
		private final BasicTokenElementInfo tokenElementInfo;

		/** Constructor. */
		public TokenElementInfoContentAccessor(
				BasicTokenElementInfo tokenElementInfo) {
			super();
			this.tokenElementInfo = tokenElementInfo;
		}

		/** {@inheritDoc} */
		public String getUniformPath() {
			return tokenElementInfo.getUniformPath();
		}

		/** {@inheritDoc} */
		public String getLocation() {
			// The location is the uniform path, since index-backed content has no separate file
			// location.
			return tokenElementInfo.getUniformPath();
		}

		/** {@inheritDoc} */
		public byte[] getContent() {
			// The bytes are rebuilt from the stored text on every call.
			return StringUtils.stringToBytes(tokenElementInfo.getText());
		}

		/** {@inheritDoc} */
		public IContentAccessor createRelative(String relativePath) {
			// Relative resolution is unsupported for index-backed content, so callers must not
			// navigate from these elements.
			throw new UnsupportedOperationException();
		}

		/** {@inheritDoc} */
		public String createRelativeUniformPath(String relativePath) {
			throw new UnsupportedOperationException();
		}

	}

}
