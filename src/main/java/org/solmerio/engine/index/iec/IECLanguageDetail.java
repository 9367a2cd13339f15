package org.solmerio.engine.index.iec;

import java.util.Set;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;

/** Contain information about the IEC 61131-3-specific or vendor-specific languages/language extensions used in a certain section of source file. */
public class IECLanguageDetail extends TokenElementDetailBase {

	private static final long serialVersionUID = 1L;

	/** Contains the name of the languages/language extensions that were used in this section of source code*/
	private final Set<String> languages;
	/**
	 * @return the languages
	 */
	public Set<String> getLanguages() {
		return languages;
	}

	/**
	 * The set is stored as passed in, so later changes to it by the caller show up through
	 * getLanguages.
	 */
	public IECLanguageDetail(Set<String> languages) {
		this.languages = languages;
	}
	
}
