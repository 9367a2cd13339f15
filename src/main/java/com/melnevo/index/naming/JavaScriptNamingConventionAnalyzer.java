package com.melnevo.index.naming;

import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.JSX;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACK;

import org.solmerio.engine.index.shared.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link NamingConventionAnalyzer} for the JavaScript language to check for
 * naming conventions.
 */
public class JavaScriptNamingConventionAnalyzer extends NamingConventionAnalyzer {
	/**
	 * Subtypes of local variables, methods and fields that indicate that the
	 * entity might be a React component.
	 */
	private static final Set<String> FUNCTIONAL_COMPONENT_DECLARATION_SUBTYPE_NAMES = Set
			.of("local variable", "named function", "assigned function", "assigned lambda", "attribute function");

	/**
	 * React component names.
	 */
	private static final Set<String> REACT_COMPONENTS = Set.of("React", "ReactNode", "ReactText", "ReactChild",
			"ReactElement",
			"ReactFragment", "ReactPortal");

	/** Constructor */
	public JavaScriptNamingConventionAnalyzer() {
		super(ELanguage.JAVASCRIPT);
	}

	/**
	 * <p>
	 * Local variables are checked as functional components, constants, global
	 * variables or local variables.
	 */
	@Override
	protected void checkStatement(TokenElementInfo element, ShallowEntity entity) {
		if (!entity.getSubtype().equals("local variable")) {
			super.checkStatement(element, entity);
			return;
		}

		UnmodifiableList<IToken> tokens = entity.includedTokens();

		// To get around to destructuring assignments,
		// we handle arrays and objects differently.
		// For both we collect the name tokens inside the array or object
		// and check them via the names list.

		List<IToken> names = new ArrayList<>();

		// Index 1 is the token after the declaring keyword; a brace there is object destructuring
		// and a bracket array destructuring, which the helper names handle in swapped form.
		if (tokens.size() > 1 && LBRACE.matches(tokens.get(1))) {
			getNamesWithinArray(tokens, names);
		} else if(tokens.size() > 1 && LBRACK.matches(tokens.get(1))) {
			getNamesWithinObject(tokens, names);
		} else {
			// Plain declarations fall back to the general extraction, which may yield several
			// names.
			names.addAll(ShallowParsingUtils.extractVariableNameTokens(tokens));
		}

		for (IToken token : names) {
			processTokenName(entity, element, token);
		}
	}

	private void processTokenName(ShallowEntity entity, TokenElementInfo element, IToken token) {
		// Order matters: the functional component test comes first, then global constant, then
		// global, so a capitalized component is never held to the constant convention.
		if (isFunctionalComponent(entity, token.getText())) {
			// Use the token for the finding (instead of the whole statement) to avoid
			// overlapping tokens with parent entity
			checkTokenName(element, token, ENamingConventionTokenClass.FUNCTIONAL_COMPONENTS);
		} else if (isGlobal(entity) && isConstant(entity)) {
			checkTokenName(element, token, ENamingConventionTokenClass.CONSTANTS);
		} else if (isGlobal(entity)) {
			checkTokenName(element, token, ENamingConventionTokenClass.GLOBAL_VARIABLES);
		} else {
			checkTokenName(element, token, ENamingConventionTokenClass.LOCAL_VARIABLES);
		}
	}

	/**
	 * <p>
	 * Functional components are additionally checked against the functional
	 * component naming convention.
	 */
	@Override
	protected void checkMethod(TokenElementInfo element, ShallowEntity entity) {
		super.checkMethod(element, entity);
		if (isFunctionalComponent(entity, entity.getName())) {
			checkEntityName(element, entity,
					NamingConventionGroup.create(language, ENamingConventionTokenClass.FUNCTIONAL_COMPONENTS));
		}
	}

	/**
	 * JavaScript specific things like functions defined in literals are not checked.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isIgnoredMethodType(ShallowEntity entity) {
		// Functional components are left out of the method convention because checkMethod checks
		// them against the component convention.
		return super.isIgnoredMethodType(entity) || isFunctionalComponent(entity, entity.getName())
				|| isDefinedInJavaScriptObjectLiteral(entity);
	}

	/** Checks if the method is an attribute function of an anonymous JS type. */
	private static boolean isDefinedInJavaScriptObjectLiteral(ShallowEntity entity) {
		return "attribute function".equals(entity.getSubtype())
				&& entity.getParent() != null // Top-level entities do not have a parent
				&& entity.getParent().getType() != EShallowEntityType.TYPE;
	}

	/**
	 * Checks whether the given {@link ShallowEntity} is a functional component.
	 * <p>
	 * Functional components are a concept from Facebook's React library.
	 * <p>
	 * They are expected to start with a capital letter, to have a JSX- and/or
	 * React return type. We also check for common variables or libraries names that
	 * React uses.
	 * <p>
	 * We do not distinguish between functions, custom hooks (use...), or real
	 * components since they are all functional components.
	 *
	 * @param entity The entity to check.
	 * @param name   The name of the entity.
	 */
	private static boolean isFunctionalComponent(ShallowEntity entity, String name) {
		// All conditions must hold; an empty name fails at once, before charAt can be reached.
		return !StringUtils.isEmpty(name)
				&& Character.isUpperCase(name.charAt(0))
				&& isInJsxFile(entity)
				&& FUNCTIONAL_COMPONENT_DECLARATION_SUBTYPE_NAMES.contains(entity.getSubtype())
				&& entity.includedTokens().stream().anyMatch(JavaScriptNamingConventionAnalyzer::indicatesFunctionalComponent);
	}

	/**
	 * Checks whether the given entity appears in a JSX or TSX file, or in a
	 * token stream without origin.
	 */
	private static boolean isInJsxFile(ShallowEntity entity) {
		// An empty entity has no first token to take an origin from.
		if (entity.isEmpty()) {
			return false;
		}

		String originId = entity.includedTokens().getFirst().getOriginId();
		// A null origin counts as JSX, so token streams without a file are still checked for
		// components.
		return originId == null || originId.toLowerCase().endsWith(".jsx") || originId.toLowerCase().endsWith(".tsx");
	}

	/**
	 * Checks, whether the given token looks like a React component signature.
	 */
	private static boolean indicatesFunctionalComponent(IToken token) {
		return token.getType() == JSX
				|| token.getText().equals("children")
				|| token.getText().matches("use[A-Z].*")
				|| token.getText().equals("JSX")
				|| REACT_COMPONENTS.contains(token.getText());
	}

	/**
	 * Extracts the names bound by a destructuring pattern in brackets.
	 */
	private static void getNamesWithinObject(List<IToken> tokens, List<IToken> namingTokensAccumulator) {
		for (List<IToken> attribute : ShallowParsingUtils
				.splitOnNonNestedCommas(TokenStreamUtils.tokensBetweenWithNesting(tokens, LBRACK, RBRACK))) {
			// A plain identifier is the bound name; a rest element takes the identifier after the
			// three dots, and nested patterns recurse.
			if (TokenStreamUtils.startsWith(attribute, IDENTIFIER)) {
				namingTokensAccumulator.add(attribute.getFirst());
			} else if (TokenStreamUtils.startsWith(attribute, DOT, DOT, DOT, IDENTIFIER)) {
				namingTokensAccumulator.add(attribute.get(3));
			} else if (TokenStreamUtils.startsWith(attribute, DOT, DOT, DOT, LBRACE)) {
				getNamesWithinArray(attribute, namingTokensAccumulator);
			} else if (TokenStreamUtils.startsWith(attribute, DOT, DOT, DOT, LBRACK)) {
				getNamesWithinObject(attribute, namingTokensAccumulator);
			}
		}
	}

	/**
	 * Extracts the names bound by a destructuring pattern in braces.
	 */
	private static void getNamesWithinArray(List<IToken> tokens, List<IToken> namingTokensAccumulator) {
		for (List<IToken> attribute : ShallowParsingUtils
				.splitOnNonNestedCommas(TokenStreamUtils.tokensBetweenWithNesting(tokens, LBRACE, RBRACE))) {
			// For "key: name" the bound name is the third token; a shorthand "key" with no colon
			// is not collected.
			if (TokenStreamUtils.startsWith(attribute, IDENTIFIER, COLON, IDENTIFIER)) {
				namingTokensAccumulator.add(attribute.get(2));
			} else if (TokenStreamUtils.startsWith(attribute, DOT, DOT, DOT, IDENTIFIER)) {
				namingTokensAccumulator.add(attribute.get(3));
			} else if (TokenStreamUtils.startsWith(attribute, LBRACK, IDENTIFIER, RBRACK, COLON, IDENTIFIER)) {
				namingTokensAccumulator.add(attribute.get(4));
			}
		}
	}
}
