package com.melnevo.index.naming;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

/** Base class for C++ and C {@link NamingConventionAnalyzer}s. */
public class CppAndCNamingConventionAnalyzerBase extends CLikeNamingConventionAnalyzer {

	/** Constructor */
	public CppAndCNamingConventionAnalyzerBase(ELanguage language) {
		super(language);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Uses the C++ language feature parser to decide whether the entity is a
	 * constant.
	 */
	@Override
	protected boolean isConstant(ShallowEntity entity) {
		return LanguageFeatureParser.CPP.isConstant(entity);
	}

	/**
	 * C and C++ entities of type friend method or friend class are not checked
	 * by the {@link NamingConventionAnalyzer}.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isIgnoredMethodType(ShallowEntity entity) {
		// Friend declarations are skipped on top of the base exclusions.
		return super.isIgnoredMethodType(entity) || isFriend(entity);
	}

	/** Checks whether a shallow type or method entity is a friend entity. */
	private static boolean isFriend(ShallowEntity entity) {
		// Only the entity's own start tokens are scanned, so a friend keyword inside the body does
		// not count.
		return TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.FRIEND);
	}

}
