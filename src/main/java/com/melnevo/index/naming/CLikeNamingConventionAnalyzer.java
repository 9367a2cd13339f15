package com.melnevo.index.naming;

import org.solmerio.engine.index.shared.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** {@link NamingConventionAnalyzer} for C-like languages (C, C++). */
public class CLikeNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor */
	protected CLikeNamingConventionAnalyzer(ELanguage language) {
		super(language);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Enum literals are checked against the constants naming convention.
	 */
	@Override
	protected void checkAttribute(TokenElementInfo element, ShallowEntity entity) {
		// Enum literals are parsed as attributes, but are named like constants rather than like
		// fields.
		if (entity.getSubtype().equals("enum literal")) {
			checkEntityName(element, entity, NamingConventionGroup.create(language, ENamingConventionTokenClass.CONSTANTS));
		} else {
			super.checkAttribute(element, entity);
		}
	}
}
