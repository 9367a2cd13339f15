/*
 * Extends the C-like strategy for C++: the constructor registers four more local detectors, and
 * statement comparison first rewrites both token lists by resolving type aliases. Alias mappings
 * are computed once per token origin and cached on the strategy instance, with separate caches for
 * the old and new side.
 */
package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Refactoring detection strategy for the C++ programming language.
 */
public class CppMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {

	/**
	 * Keyed by the origin id of an entity's tokens, each value holds the alias mapping for that
	 * origin; entries are never evicted, so they live as long as this strategy.
	 */
	private final Map<String, Map<String, List<IToken>>> aliasLookupCacheOldEntities = new HashMap<>();
	private final Map<String, Map<String, List<IToken>>> aliasLookupCacheNewEntities = new HashMap<>();

	public CppMethodRefactoringDetectorStrategy(RenameDetector renameDetector, ISolmeRioLogger logger) {
		super(ELanguage.CPP, renameDetector, logger);
		detectors.add(new TypeDeductionDetector());
		detectors.add(new CppThisKeywordInsertionDetector());
		// Hands the base class's method call mapping to the namespace detector, which reads it
		// during matching.
		detectors.add(new NamespaceChangeDetector(methodCallPatternMapping));
		detectors.add(new UnifiedInitializationExchangeDetector());
	}

	@Override
	protected boolean areStatementsEqual(ShallowEntity oldEntity, List<IToken> oldTokens,
			ShallowEntity newEntity, List<IToken> newTokens) {
		List<IToken> resolvedOldtokens = getTypeAliasResolvedTokens(aliasLookupCacheOldEntities, oldEntity, oldTokens);
		List<IToken> resolvedNewtokens = getTypeAliasResolvedTokens(aliasLookupCacheNewEntities, newEntity, newTokens);
		return super.areStatementsEqual(oldEntity, resolvedOldtokens, newEntity, resolvedNewtokens);
	}


	private static List<IToken> getTypeAliasResolvedTokens(Map<String, Map<String, List<IToken>>> aliasLookupCache,
			ShallowEntity entity, List<IToken> tokensToResolve) {
		List<IToken> allTokens = entity.getAllTokens();
		// An entity without tokens yields an empty list, whatever tokensToResolve holds.
		if (allTokens.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		// The first entity seen for an origin fixes its mapping, built from that entity's tokens;
		// later entities with the same origin reuse it unchanged.
		Map<String, List<IToken>> entityAliasMapping = aliasLookupCache
				.computeIfAbsent(CollectionUtils.getAny(allTokens).getOriginId(),
						path -> CppLanguageFeatureParser.getAliasMapping(allTokens));
		return CppLanguageFeatureParser.resolveAliases(tokensToResolve, entityAliasMapping);
	}

}
