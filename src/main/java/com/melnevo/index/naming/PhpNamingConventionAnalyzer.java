/*
 * Checks PHP names against the naming conventions. Methods whose name contains a PHP
 * magic-function name are skipped, parameter names are taken from between the method's
 * parentheses, and local-variable statements are sorted into constant, global-variable or
 * local-variable checks, while every other statement goes to the inherited handling.
 */
package com.melnevo.index.naming;

import org.solmerio.engine.index.shared.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Checks PHP code for naming convention violations.
 */
public class PhpNamingConventionAnalyzer extends NamingConventionAnalyzer {

	public PhpNamingConventionAnalyzer() {
		super(ELanguage.PHP);
	}

	/**
	 * A set of PHP magic functions.
	 */
	private static final UnmodifiableSet<String> PHP_MAGIC_FUNCTIONS = CollectionUtils.asUnmodifiable(Set.of("__construct", "__destruct",
			"__call", "__callStatic",
			"__get", "__set", "__isset",
			"__unset", "__sleep", "__wakeup",
			"__toString", "__invoke",
			"__set_state", "__clone", "__debugInfo"));

	/**
	 * Checks the names of the parameters of the given PHP method.
	 */
	@Override
	protected void checkMethodParameters(TokenElementInfo element, ShallowEntity entity) {
		// Only the entity's own start tokens between the parentheses are scanned, so variables
		// used in the method body are not checked as parameters.
		List<IToken> variableTokens = ShallowParsingUtils.extractVariableNameTokens(TokenStreamUtils.tokensBetween(
				entity.ownStartTokens(), ETokenType.LPAREN, ETokenType.RPAREN));
		for (IToken token : variableTokens) {
			checkTokenName(element, token, ENamingConventionTokenClass.METHOD_PARAMETERS);
		}
	}

	@Override
	protected boolean isIgnoredMethodType(ShallowEntity entity) {
		// The null check comes first because the name is handed to containsOneOf; an unnamed
		// entity is never ignored.
		return entity.getName() != null && StringUtils.containsOneOf(entity.getName(), PHP_MAGIC_FUNCTIONS);
	}

	@Override
	protected void checkStatement(TokenElementInfo element, ShallowEntity entity) {
		// The early return keeps other statement subtypes out of the variable loop below.
		if (!entity.getSubtype().equals("local variable")) {
			super.checkStatement(element, entity);
			return;
		}
		for (IToken token : ShallowParsingUtils.extractVariableNameTokens(entity.includedTokens())) {
			// The global-and-constant test must come before the plain global test, or a global
			// constant would be checked as a global variable; both tests depend only on the
			// entity, so every token in one statement gets the same class.
			if (isGlobal(entity) && isConstant(entity)) {
				checkTokenName(element, token, ENamingConventionTokenClass.CONSTANTS);

			} else if (isGlobal(entity)) {
				checkTokenName(element, token, ENamingConventionTokenClass.GLOBAL_VARIABLES);
			} else {
				checkTokenName(element, token, ENamingConventionTokenClass.LOCAL_VARIABLES);
			}
		}
	}

}
