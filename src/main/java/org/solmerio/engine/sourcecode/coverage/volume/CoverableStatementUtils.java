package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.abap.AbapTypeInfoExtractor;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class is responsible for deciding whether a statement can be covered by execution of
 * code.
 */
public class CoverableStatementUtils {

	/** If one of these token types is present, this is declared to be a statement. */
	private static final EnumSet<ETokenType> COVERAGE_REQUIRED_TOKENTYPES =
			EnumSet.of(ETokenType.EQ, ETokenType.LPAREN,

					// increment operators
					ETokenType.PLUSPLUS, ETokenType.MINUSMINUS,

					// binary assignment operators
					ETokenType.PLUSEQ, ETokenType.MINUSEQ,
					ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ,
					ETokenType.POWEREQ,

					ETokenType.LSHIFT, // C++: cout << ...

					// bit operators @formatter:off
					ETokenType.XOREQ, ETokenType.ANDEQ, ETokenType.OREQ
					//@formatter:on
			);

	/** A set of {@link ETokenType}s which indicate a jump statement. */
	private static final EnumSet<ETokenType> JUMP_KEYWORDS = EnumSet.of(ETokenType.BREAK, ETokenType.CONTINUE, ETokenType.RETURN, ETokenType.YIELD);

	/**
	 * A set of subtype strings which indicates that a shallow entity is not coverable. @formatter:off
	 */
	private static final Set<String> FILTERED_SUBTYPES = CollectionUtils.asHashSet(new String[] {
			"else",
			"try",
			"finally",
			"ranges",
			"field-groups",
			"types",
			"except",
			"property"
	});
	// @formatter:on

	/** Remove non-statements from the given list. */
	public static Collection<ShallowEntity> filterNonCoverableStatements(
			List<ShallowEntity> entities) {
		return CollectionUtils.filter(entities,
				element -> !isNonCoverableEntity(element));
	}

	/** Checks whether a shallow entity cannot be considered a coverable statement. */
	private static boolean isNonCoverableEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		// Entities without tokens or with a filtered subtype (else, try, finally, ...) are never
		// coverable, whatever the language.
		if (tokens.isEmpty() || FILTERED_SUBTYPES.contains(entity.getSubtype())) {
			return true;
		}
		// The language is taken from the tokens, so mixed entities follow whatever language those
		// tokens report.
		ELanguage language = TokenStreamUtils.getLanguage(tokens);
		switch (language) {
		case ABAP:
			return isNonCoverableAbapStatement(entity);
		case ADA:
			return isWhenWithinCase(entity);
		case CPP:
			return isNonCoverableDeclaration(entity) || isNonCoverableCStatement(entity);
		case GROOVY:
		// Every Groovy and Python entity that passes the subtype filter counts as coverable.
		case PYTHON:
			return false;
		case IEC61131: // only statements are considered coverable
			return entity.getType() != EShallowEntityType.STATEMENT;
		default:
			return isNonCoverableDeclaration(entity);
		}
	}

	/** Checks whether a shallow entity is a non-coverable C-statement. */
	private static boolean isNonCoverableCStatement(ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
			if ("global variable".equals(entity.getSubtype())) {
				return true;
			}
			if ("enum literal".equals(entity.getSubtype())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a declaration is non-coverable, e.g. a declaration without assignment or call.
	 *
	 * @see #isNonCoverableEntity(ShallowEntity)
	 */
	private static boolean isNonCoverableDeclaration(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		if (tokens.isEmpty()) {
			return true;
		}
		ELanguage language = TokenStreamUtils.getLanguage(tokens);
		// Jump statements such as a bare "return;" contain no required token, so they are kept
		// before that check would drop them.
		if (JUMP_KEYWORDS.contains(tokens.get(0).getType())) {
			return false; // properly handle return statements
		}

		// Kotlin skips this check because declarations there need no assignment or call token to
		// be coverable.
		if (language != ELanguage.KOTLIN && !TokenStreamUtils.containsAny(tokens, COVERAGE_REQUIRED_TOKENTYPES)) {
			return true;
		}
		if (language == ELanguage.CS && TokenStreamUtils.contains(tokens, ETokenType.CONST)) {
			return true;
		}
		if (language == ELanguage.JAVA && isPrimitiveJavaConstant(tokens)) {
			return true;
		}
		if (language == ELanguage.KOTLIN && isTopLevelKotlinConstant(entity, tokens)) {
			return true;
		}
		if (language == ELanguage.JAVASCRIPT && isJavaScriptEmptyInterfaceAttribute(entity)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the entity is interface attribute (field) without statements - for
	 * example
	 *
	 * <code>
	 * interface exampleInterface {
	 *      exampleField: string;
	 * }
	 * </code>
	 *
	 */
	private static boolean isJavaScriptEmptyInterfaceAttribute(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.ATTRIBUTE && entity.getChildren().isEmpty()
				&& entity.getParent() != null && entity.getParent().getType() == EShallowEntityType.TYPE
				&& entity.getParent().getSubtype().equals("interface");
	}

	/**
	 * Returns true for primitive constants (e.g. "public static final int
	 * LINE_INCLUSION_THRESHOLD = 3;")
	 */
	private static boolean isPrimitiveJavaConstant(List<IToken> tokens) {
		if (tokens.size() < 3) {
			return false;
		}
		if (!TokenStreamUtils.containsAll(tokens, ETokenType.STATIC, ETokenType.FINAL)) {
			return false;
		}
		// Relies on the statement ending with "= value ;": the token before the value must be EQ
		// and the last token the semicolon.
		if (tokens.get(tokens.size() - 3).getType() != ETokenType.EQ) {
			return false;
		}
		ETokenType assignedValueType = tokens.get(tokens.size() - 2).getType();
		// An identifier counts so that constants assigned from other constants are treated alike.
		return assignedValueType.isLiteral() || assignedValueType == ETokenType.IDENTIFIER;
	}

	/** Returns true if the entity is a top-level constant. */
	private static boolean isTopLevelKotlinConstant(ShallowEntity statement, List<IToken> tokens) {
		// Only entities without a parent are top level; a const inside a class or object stays
		// coverable.
		return statement.getParent() == null && TokenStreamUtils.contains(tokens, ETokenType.CONST);
	}

	/** Checks whether the given {@link ShallowEntity} is a non-coverable ABAP variable declaration. */
	private static boolean isNonCoverableAbapStatement(ShallowEntity statement) {
		String subtype = statement.getSubtype();
		if (AbapTypeInfoExtractor.VARIABLE_DECLARATION_SUBTYPES.contains(subtype)) {
			return true;
		}
		return false;
	}

	/** Returns true if given element is a when and the parent element is a case. */
	private static boolean isWhenWithinCase(ShallowEntity element) {
		// Both subtype comparisons ignore case, since Ada keywords may be written in any case.
		return "when".equalsIgnoreCase(element.getSubtype()) && element
				.getParent() != null && "case".equalsIgnoreCase(element.getParent().getSubtype());
	}
}
