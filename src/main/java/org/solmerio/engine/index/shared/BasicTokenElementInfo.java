package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.js_export.NotExported;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Basic information about a token element: path, language, text, filter deletions and details.
 */
@ExportToTypeScript
@IndexValueClass
public class BasicTokenElementInfo implements Serializable {

	/** Field name for serialization. */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** Field name for serialization. */
	private static final String LANGUAGE_PROPERTY = "language";

	/** Field name for serialization. */
	private static final String IS_LANGUAGE_SET_BY_USER_PROPERTY = "isLanguageSetByUser";

	/** Field name for serialization. */
	private static final String TEXT_PROPERTY = "text";

	/** Field name for serialization. */
	private static final String FILTER_DELETIONS_PROPERTY = "filterDeletions";

	/** Field name for serialization. */
	private static final String DETAILS_PROPERTY = "details";

	/** Version. */
	private static final long serialVersionUID = 1;

	/** The uniform path of the element. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	protected final String uniformPath;

	/** The programming language of this element. */
	@JsonProperty(LANGUAGE_PROPERTY)
	protected final ELanguage language;

	/**
	 * Marks whether or not this language was set by the user.
	 */
	@JsonProperty(IS_LANGUAGE_SET_BY_USER_PROPERTY)
	@NotExported
	private final boolean isFileLanguageSetByUser;

	/** The text of the element. This is **always** unfiltered. */
	@JsonProperty(TEXT_PROPERTY)
	protected final String text;

	/** The filter deletions applied to the text of the element, sorted. */
	@JsonProperty(FILTER_DELETIONS_PROPERTY)
	protected final ArrayList<Deletion> filterDeletions;

	/** Any detail entities associated with this element. */
	@JsonProperty(DETAILS_PROPERTY)
	protected final ArrayList<TokenElementDetailBase> details;

	/** Constructor for json (de)serialization. */
	@JsonCreator
	public BasicTokenElementInfo(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(LANGUAGE_PROPERTY) ELanguage language,
			@JsonProperty(IS_LANGUAGE_SET_BY_USER_PROPERTY) boolean isFileLanguageSetByUser,
			@JsonProperty(TEXT_PROPERTY) String text,
			@JsonProperty(FILTER_DELETIONS_PROPERTY) Collection<Deletion> filterDeletions,
			@JsonProperty(DETAILS_PROPERTY) Collection<TokenElementDetailBase> details) {

		this.uniformPath = uniformPath;
		this.language = language;
		this.isFileLanguageSetByUser = isFileLanguageSetByUser;
		this.text = text;

		// The deletions are always copied into a fresh list, so a null or immutable argument is
		// accepted and later sorting never touches the caller's collection; null becomes an empty
		// list.
		this.filterDeletions = new ArrayList<>();
		if (filterDeletions != null) {
			this.filterDeletions.addAll(filterDeletions);
		}
		// Keeps the deletions in their natural order as the field contract requires, which the
		// filtered text depends on; deletions are only added here, so the order holds for the
		// lifetime of the object.
		Collections.sort(this.filterDeletions);

		// Details are copied but not sorted, so their insertion order is kept;
		// getFirstDetailOfType depends on that order.
		this.details = new ArrayList<>();
		if (details != null) {
			this.details.addAll(details);
		}
	}

	/** Constructor for an element whose language was not set by the user. */
	public BasicTokenElementInfo(String uniformPath, ELanguage language, String text, Collection<Deletion> filterDeletions,
			Collection<TokenElementDetailBase> details) {
		this(uniformPath, language, false, text, filterDeletions, details);
	}

	/**
	 * Copy constructor.
	 */
	protected BasicTokenElementInfo(BasicTokenElementInfo other) {
		// Passes the other instance's lists, which the main constructor copies, so the copy does
		// not share the deletion or detail list with the original.
		this(other.uniformPath, other.language, other.isFileLanguageSetByUser, other.text, other.filterDeletions,
				other.details);
	}

	/**
	 * Constructor overriding language.
	 */
	public BasicTokenElementInfo(BasicTokenElementInfo other, ELanguage language) {
		// Only the language changes; isFileLanguageSetByUser is copied as is, even though the
		// language is now different.
		this(other.uniformPath, language, other.isFileLanguageSetByUser, other.text, other.filterDeletions, other.details);
	}

	/** Returns the uniform path of this element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the programming language of this element. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns whether or not this language was set by the user. */
	public boolean getIsFileLanguageSetByUser() {
		return isFileLanguageSetByUser;
	}

	/** Returns the raw text of the element, **without** any deletions applied. */
	public String getText() {
		return text;
	}

	/** Returns the filtered text **with** all deletions applied. */
	public String getFilteredText() {
		// Builds a new transformer on each call, so the filtered text is recomputed every time
		// rather than cached.
		return new StringOffsetTransformer(filterDeletions).filterString(text);
	}

	/** Returns filter deletions */
	public UnmodifiableList<Deletion> getFilterDeletions() {
		// Read-only view over the internal list, so callers cannot break the sorted order.
		return CollectionUtils.asUnmodifiable(filterDeletions);
	}

	/** Returns detail entities. */
	public UnmodifiableList<TokenElementDetailBase> getDetails() {
		return CollectionUtils.asUnmodifiable(details);
	}

	/**
	 * Returns the first detail entity of the given type, or null if there is none.
	 */
	public <T extends TokenElementDetailBase> T getFirstDetailOfType(Class<T> type) {
		return getFirstDetailOfType(type, details);
	}

	/**
	 * Returns the first element of the given details collection which is of the given type or null, if no such element
	 * exists.
	 */
	public static <T extends TokenElementDetailBase> T getFirstDetailOfType(Class<T> type,
			List<TokenElementDetailBase> details) {
		// Returns the earliest match in list order; subclasses of the requested type also match,
		// because isInstance is used.
		for (TokenElementDetailBase detail : details) {
			if (type.isInstance(detail)) {
				return type.cast(detail);
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath;
	}

	/** Adds detail to this. */
	public void addDetail(TokenElementDetailBase detail) {
		// Mutates the object after construction even though the field is final; the reference is
		// final but the list is not, so the object is not immutable.
		details.add(detail);
	}

}
