package org.solmerio.engine.index.shared;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.solmerio.engine.index.shared.element_details.ITokenElementDetail;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base class for file-like elements.
 */
public class BasicTokenElementInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Uniform path. */
	protected final String uniformPath;

	/** Language. */
	protected final ELanguage language;

	/** Complete content of text resource. */
	protected final String text;

	/** Deletions done by the filters. */
	protected final ArrayList<Deletion> filterDeletions;

	/**
	 * Additional details on this element. Details should only be added during the
	 * scanning phase and never afterwards.
	 */
	protected final ArrayList<ITokenElementDetail> details;

	/** Constructor. */
	public BasicTokenElementInfo(String uniformPath, ELanguage language, String text,
			Collection<Deletion> filterDeletions, Collection<ITokenElementDetail> details) {
		this.uniformPath = uniformPath;
		this.language = language;
		this.text = text;
		// Sorting a private copy gives getFilterDeletions the natural order of Deletion whatever
		// the input order was, and it leaves the caller's collection unchanged.
		this.filterDeletions = new ArrayList<>(filterDeletions);
		Collections.sort(this.filterDeletions);
		// Details are copied, so adding to the caller's collection later does not add them here.
		this.details = new ArrayList<>(details);
	}

	/**
	 * Copy constructor. Note that this is a shallow copy.
	 */
	protected BasicTokenElementInfo(BasicTokenElementInfo other) {
		// Only the two lists are new, because the main constructor copies them and sorts the
		// deletions again. The text, the deletions and the details are shared with the other
		// object.
		this(other.uniformPath, other.language, other.text, other.filterDeletions, other.details);
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the language. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the text content. */
	public String getText() {
		return text;
	}

	/** Returns the deletions done by the filters. */
	public UnmodifiableList<Deletion> getFilterDeletions() {
		return CollectionUtils.asUnmodifiable(filterDeletions);
	}

	/** Returns the additional details. */
	public UnmodifiableList<ITokenElementDetail> getDetails() {
		return CollectionUtils.asUnmodifiable(details);
	}

	/**
	 * Get the first detail of the specified type in the information. If there are
	 * none, <code>null</code> is returned.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ITokenElementDetail> T getFirstDetailOfType(Class<T> type) {
		// Details are scanned in insertion order, so the earliest match wins. Subtypes of the
		// requested type also match.
		for (ITokenElementDetail detail : details) {
			if (type.isInstance(detail)) {
				// The unchecked cast cannot fail because isInstance passed just above.
				return (T) detail;
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath;
	}
}
