package eu.galriro.check.python;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.MatchGroupElement;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * Utility class for extracting imports from python shallow entities. Uses an
 * XPath selection to find the import shallow entities.
 */
public class PythonImportExtractor {

	/** XPath to find import entities */
	private static final String IMPORT_ENTITY_XPATH = "//META[subtype('import') | subtype('from')]";

	/**
	 * Pattern used to extract Python imports. Will find the names that are
	 * imported.
	 */
	private static final TokenPattern IMPORT_PATTERN = new TokenPattern().sequence(ETokenType.IMPORT)
			.repeatedAtLeastOnce(new TokenPattern()
					// package / module name, for example numpy.core.umath
					.sequence(ETokenType.IDENTIFIER, new TokenPattern().repeated(ETokenType.DOT, ETokenType.IDENTIFIER))
					.group(1)
					// additional alias names, for example 'numpy.core.umath
					// as umath'
					.optional(new TokenPattern().sequence(ETokenType.AS, ETokenType.IDENTIFIER))
					.optional(ETokenType.COMMA));

	/**
	 * Pattern used to extract Python imports of the form 'from authlib.client
	 * import OAuth1Session'
	 */
	private static final TokenPattern FROM_IMPORT_PATTERN = new TokenPattern().sequence(ETokenType.FROM)
			// package / module name, for example numpy.core.umath
			.sequence(ETokenType.IDENTIFIER, new TokenPattern().repeated(ETokenType.DOT, ETokenType.IDENTIFIER)).group(0)
			// Import part of the form 'import os, sys'
			.sequence(IMPORT_PATTERN);

	/**
	 * Extracts all imports below the given root entity, mapped to the entities
	 * that import them.
	 */
	public static ListMap<String, ShallowEntity> extractImports(ShallowEntity rootEntity) throws CheckException {
		// Keys are dotted import names, each mapped to every entity that imports it, so one name
		// imported twice lists both entities.
		ListMap<String, ShallowEntity> imports = new ListMap<>();

		// The XPath matches both plain 'import' and 'from ... import' entities; which form applies
		// is decided per entity from its tokens.
		for (ShallowEntity importEntity : CheckImplementationBase.select(rootEntity, IMPORT_ENTITY_XPATH)) {
			extractFromImportEntity(importEntity, imports);
		}

		return imports;
	}

	/**
	 * Extracts import names from the given entity's tokens and adds them to the
	 * given map of imports.
	 * 
	 * Loosely follows the Python grammar. Supports only cases that are
	 * interesting for our analysis, for example by assuming only Python
	 * identifiers appear as package, module or import names.
	 */
	private static void extractFromImportEntity(ShallowEntity importEntity, ListMap<String, ShallowEntity> imports) {

		// Only the entity's own start tokens are matched, so both patterns must match from the
		// first token.
		List<IToken> importTokens = importEntity.ownStartTokens();

		// start, check for certain import patterns, to find out if
		// this is an import entity at all.
		TokenPatternMatch importMatches = IMPORT_PATTERN.matchAtStartOf(importTokens);
		// A plain import starts with IMPORT, so it can never also match the FROM pattern;
		// returning here skips that second attempt.
		if (importMatches != null) {
			// Group 1 holds only the dotted module names; 'as' aliases are matched but not
			// recorded, so 'import numpy as np' yields "numpy".
			for (MatchGroupElement member : importMatches.getMatchGroup(1)) {
				imports.add(member.concatTokenTexts(), importEntity);
			}
			return;
		}

		// Entities matching neither pattern, such as parenthesised imports, add nothing and raise
		// no error.
		TokenPatternMatch fromImportMatches = FROM_IMPORT_PATTERN.matchAtStartOf(importTokens);
		if (fromImportMatches != null) {
			// Group 0 is the package after FROM, matched once, so the first element is the whole
			// dotted name.
			String packageName = fromImportMatches.getMatchGroup(0).get(0).concatTokenTexts();
			for (String member : fromImportMatches.groupTexts(1)) {
				// Members are qualified with the package, for example 'from __future__ import
				// print_function' gives "__future__.print_function".
				imports.add(packageName + "." + member, importEntity);
			}
		}

		// the patterns above DO NOT support imports surrounded with parentheses
	}
}
