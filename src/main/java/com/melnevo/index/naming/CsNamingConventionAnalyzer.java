package com.melnevo.index.naming;

import org.solmerio.engine.index.shared.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/** {@link NamingConventionAnalyzer} for the C# language */
public class CsNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor */
	public CsNamingConventionAnalyzer() {
		super(ELanguage.CS);

	}

	/**
	 * Method subtypes (property accessors) that are left out of the check for
	 * invalid method names.
	 */
	private static final Set<String> EXCLUDED_METHOD_SUBTYPES = Set.of("get", "set", "init", "empty get", "empty set",
			"empty init");

	@Override
	protected Set<String> getExcludedMethodSubTypes() {
		return EXCLUDED_METHOD_SUBTYPES;
	}

	/**
	 * Properties and events are checked against the method naming convention
	 * using their simple name.
	 */
	@Override
	protected void checkAttribute(TokenElementInfo element, ShallowEntity entity) {
		if (entity.getSubtype().equals("property") || entity.getSubtype().equals("event")) {
			// Only the part after the last dot is checked; for an explicit interface member
			// "IFoo.Bar" that is "Bar".
			String simpleName = StringUtils.getLastPart(entity.getName(), ".");
			checkEntityWithGivenName(element, entity, simpleName,
					NamingConventionGroup.create(language, ENamingConventionTokenClass.METHODS));

		} else {
			super.checkAttribute(element, entity);
		}
	}
}
