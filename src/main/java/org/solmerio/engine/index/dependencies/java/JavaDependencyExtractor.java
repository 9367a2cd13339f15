package org.solmerio.engine.index.dependencies.java;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Dependency extractor for Java. Dependencies are inferred from the package
 * declaration, the imports and the identifiers referenced in the file.
 */
public class JavaDependencyExtractor extends DependencyExtractorBase {

	/**
	 * these imports are stored separately, since we may only use them if the
	 * actually imported package exists.
	 */
	private final PairList<String, TextRegionLocation> starImports = new PairList<>();

	/** these imports are stored separately, since we do some more processing. */
	private final PairList<String, TextRegionLocation> typeImports = new PairList<>();

	/** the package of the current file. */
	private String ownPackage;

	/** the fully qualified name of the type described by this file. */
	private String ownTypeName;

	/** the last seen Java keyword or null if none is relevant currently. */
	private ETokenType lastKeyword;

	/** are we in the package/import statement? */
	private boolean inImport;

	/**
	 * Analyze this file and add type and package imports as well as all
	 * references to the {@link #identifiers} list.
	 */
	@Override
	public List<TypeDependencies> extractDependencies(
			TokenElementInfo tokenElementInfo, ISolmeRioLogger logger)
			throws SolmeRioException {
		// The extractor instance is reused across files, so per-file import and package state must
		// be cleared first.
		reset();

		ownTypeName = JavaLibrary.getFQClassName(uniformPath, tokenElementInfo.getText());
		for (IToken token : getRawTokensWithoutComments(tokenElementInfo)) {
			switch (token.getType()) {
			case IDENTIFIER:
				handleIdentifier(token);
				break;
			case DOT:
				addNamespaceSeparatorIfInIdentifier(token);
				break;
			case MULT:
				handleMult(token);
				break;
			case CLASS_LITERAL:
				handleClassLiteral();
				break;
			case IMPORT:
				// After marking the import, the token still goes through handleToken so that
				// IMPORT is recorded as the last keyword.
				inImport = true;
				// fall-through
			default:
				handleToken(token);
				break;
			}
			// Handlers read the type of the previous token, so this must be updated after
			// handling, never before.
			previousTokenType = token.getType();
		}
		return collectDependencies();
	}

	/** Handles all non-special tokens. */
	private void handleToken(IToken token) {
		if (inIdentifier) {
			if (ETokenType.PACKAGE == lastKeyword) {
				ownPackage = getCurrentIdentifierText();
				lastKeyword = null;
			} else if (ETokenType.IMPORT == lastKeyword) {
				// A star import ends with "*", which handleMult appended to the identifier, so the
				// stored text keeps the ".*" suffix.
				if (ETokenType.MULT == previousTokenType) {
					starImports.add(getCurrentIdentifierText(),
							createLocation(uniformPath, currentIdentifierTokens));
				} else {
					typeImports.add(getCurrentIdentifierText(),
							createLocation(uniformPath, currentIdentifierTokens));
				}
				lastKeyword = null;
			} else if (ETokenType.STATIC == lastKeyword && inImport) {
				// For "import static a.B.member" the member name is dropped so that only the type
				// "a.B" is recorded.
				removeLastPartOfCurrentIdentifier(ETokenType.DOT);
				typeImports.add(getCurrentIdentifierText(),
						createLocation(uniformPath, currentIdentifierTokens));
			} else {
				addCurrentIdentifier(uniformPath);
			}
			currentIdentifierTokens.clear();
		}

		inIdentifier = false;
		// STATIC keeps the import flag set so that "import static" is recognised on the following
		// identifier.
		if (token.getType() != ETokenType.STATIC) {
			inImport = false;
		}

		if (token.getType().getTokenClass() == ETokenType.ETokenClass.KEYWORD) {
			lastKeyword = token.getType();
		}
	}

	/** Handles a class literal, i.e. XYZ.class or Outer.Inner.class. */
	private void handleClassLiteral() {
		inImport = false;
		// The trailing dot before "class" is removed so that "Outer.Inner.class" records
		// "Outer.Inner".
		if (inIdentifier && previousTokenType == ETokenType.DOT) {
			currentIdentifierTokens.remove(currentIdentifierTokens.size() - 1);
			addCurrentIdentifier(uniformPath);
			currentIdentifierTokens.clear();
			inIdentifier = false;
		}
	}

	/** Handle mult: can be static import or normal *-import. */
	private void handleMult(IToken multToken) {
		if (inIdentifier && ETokenType.IMPORT == lastKeyword
				&& ETokenType.DOT == previousTokenType) {
			currentIdentifierTokens.add(multToken);
		}
		// For a static star import, e.g. "import static a.B.*", the dot is removed and "a.B" is
		// recorded as a type import.
		if (inIdentifier && ETokenType.STATIC == lastKeyword
				&& ETokenType.DOT == previousTokenType) {
			// static star import: drop the trailing dot so that the type name remains
			currentIdentifierTokens
					.remove(currentIdentifierTokens.size() - 1);
			typeImports.add(getCurrentIdentifierText(),
					createLocation(uniformPath, currentIdentifierTokens));
		}
	}

	/** Reset all (internal) state. */
	private void reset() {
		typeImports.clear();
		starImports.clear();
		ownPackage = null;
		ownTypeName = null;
	}

	/** Collect all dependencies for this one type in this file. */
	private List<TypeDependencies> collectDependencies()
			throws SolmeRioException {
		ListMap<String, ElementLocation> dependencies = new ListMap<>();

		for (int i = 0; i < typeImports.size(); i++) {
			String resolved = resolveImportedType(typeImports.getFirst(i),
					settings.includeThirdPartyDependencies);

			// The file's own type is never reported as its own dependency.
			if (resolved != null && !resolved.equals(ownTypeName)) {
				dependencies.add(resolved, typeImports.getSecond(i));
			}
		}
		for (int i = 0; i < identifiers.size(); i++) {
			String resolvedType = resolveType(identifiers.getFirst(i));
			if (resolvedType != null && !resolvedType.equals(ownTypeName)) {
				dependencies.add(resolvedType, identifiers.getSecond(i));
			}
		}
		if (settings.includeThirdPartyDependencies) {
			// star imports of packages without any known type are added as
			// third-party dependencies
			for (int i = 0; i < starImports.size(); i++) {
				String importedEntity = starImports.getFirst(i);
				String packageName = getPackageFromStarImport(importedEntity);
				// A star import whose package has no known type, e.g. "com.lib.*" with nothing
				// under "com.lib.", is kept as a whole third-party entry.
				if (!typeLookupEnvironment.hasTypeWithPrefix(packageName + '.')) {
					dependencies.add(importedEntity, starImports.getSecond(i));
				}
			}
		}

		return Collections.singletonList(new TypeDependencies(ownTypeName, dependencies));
	}

	/**
	 * Resolve an identifier to the type, may be null if type is a primitive
	 * type etc.
	 */
	private String resolveType(String identifier) throws SolmeRioException {
		// Qualified names are shortened from the right until a known type matches, e.g.
		// "a.B.C.field" tries "a.B.C.field", then "a.B.C", then "a.B".
		boolean qualifiedIdentifier = identifier.indexOf('.') != -1;

		if (!qualifiedIdentifier) {
			return resolveUnqualifiedType(identifier);
		}

		if (typeLookupEnvironment.isKnownType(identifier)) {
			return identifier;
		}

		return resolveType(StringUtils.removeLastPart(identifier, '.'));
	}

	/**
	 * Resolve an unqualified identifier to the type, may be null if type is a
	 * primitive type etc.
	 */
	private String resolveUnqualifiedType(String identifier) throws SolmeRioException {
		// Lookup order follows Java scoping: explicit type imports first, then the own package,
		// then star imports.
		for (String typeImport : typeImports.extractFirstList()) {
			if (typeImport.endsWith("." + identifier)) {
				return resolveType(typeImport);
			}
		}
		// With no package declaration ownPackage is null, which gives the candidate "null.Name".
		String type = ownPackage + '.' + identifier;
		if (typeLookupEnvironment.isKnownType(type)) {
			return type;
		}

		for (String starImport : starImports.extractFirstList()) {
			type = getPackageFromStarImport(starImport) + '.' + identifier;
			if (typeLookupEnvironment.isKnownType(type)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * convert star import (e.g. org.List.*) into the package part of the import
	 * (e.g. org.List)
	 */
	private static String getPackageFromStarImport(String starImport) {
		// Strips the final two characters ".*"; the input must end that way.
		return starImport.substring(0, starImport.length() - 2);
	}
}
