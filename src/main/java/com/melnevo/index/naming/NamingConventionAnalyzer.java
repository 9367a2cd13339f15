package com.melnevo.index.naming;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Checks the names of the code elements of one language against the configured naming conventions (one regular
 * expression per {@link ENamingConventionTokenClass}) and creates a finding for each name that does not match. Kinds
 * of elements without a pattern are not checked. Subclasses adapt the checks to the specifics of a language.
 */
public class NamingConventionAnalyzer {

	/** The category of the naming convention findings (the quality indicator name of the configuration). */
	public static final String FINDINGS_CATEGORY = "Naming";

	/** The analyzed language. */
	protected final ELanguage language;

	/** The patterns by kind of element. */
	private final Map<ENamingConventionTokenClass, Pattern> patterns = new EnumMap<>(ENamingConventionTokenClass.class);

	/** The findings by uniform path. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Constructor. */
	public NamingConventionAnalyzer(ELanguage language) {
		this.language = language;
	}

	/** Returns the analyzed language. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Sets the pattern names of the given kind must match; a null or empty pattern disables the check. */
	public void setPattern(ENamingConventionTokenClass tokenClass, String regex) {
		if (StringUtils.isEmpty(regex)) {
			patterns.remove(tokenClass);
		} else {
			patterns.put(tokenClass, Pattern.compile(regex));
		}
	}

	/** Returns whether any pattern is set. */
	public boolean hasPatterns() {
		return !patterns.isEmpty();
	}

	/** Checks the names in all given elements, adding to the {@link #getFindings() findings}. */
	public void performAnalysis(List<TokenElementInfo> elements) {
		for (TokenElementInfo element : elements) {
			for (ShallowEntity entity : element.getShallowEntitiesWithoutPreprocessorTokens()) {
				checkEntityRecursively(element, entity);
			}
		}
	}

	/** Returns the findings found so far, by uniform path. */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}

	/** Checks the entity and its descendants. */
	private void checkEntityRecursively(TokenElementInfo element, ShallowEntity entity) {
		switch (entity.getType()) {
		case MODULE -> checkModule(element, entity);
		case TYPE -> checkType(element, entity);
		case METHOD -> checkMethod(element, entity);
		case ATTRIBUTE -> checkAttribute(element, entity);
		case STATEMENT -> checkStatement(element, entity);
		case META -> {
			// Some languages (e.g. Java) declare their package in a meta entity.
			if ("package".equals(entity.getSubtype())) {
				checkModule(element, entity);
			}
		}
		default -> {
			// other entities have no names to check
		}
		}
		for (ShallowEntity child : entity.getChildren()) {
			checkEntityRecursively(element, child);
		}
	}

	/** Checks the name of a module (package or namespace). */
	protected void checkModule(TokenElementInfo element, ShallowEntity entity) {
		checkEntityName(element, entity, NamingConventionGroup.create(language, ENamingConventionTokenClass.MODULES));
	}

	/** Checks the name of a type. */
	protected void checkType(TokenElementInfo element, ShallowEntity entity) {
		checkEntityName(element, entity, NamingConventionGroup.create(language, ENamingConventionTokenClass.TYPES));
	}

	/** Checks the name of a method (unless its kind is ignored) and the names of its parameters. */
	protected void checkMethod(TokenElementInfo element, ShallowEntity entity) {
		if (!isIgnoredMethodType(entity)) {
			checkEntityName(element, entity,
					NamingConventionGroup.create(language, ENamingConventionTokenClass.METHODS));
		}
		checkMethodParameters(element, entity);
	}

	/** Checks the names of the parameters of a method. */
	protected void checkMethodParameters(TokenElementInfo element, ShallowEntity entity) {
		for (IToken token : ShallowParsingUtils.extractParameterNameTokens(entity)) {
			checkTokenName(element, token, ENamingConventionTokenClass.METHOD_PARAMETERS);
		}
	}

	/** Checks the name of an attribute, against the constant convention if it is a constant. */
	protected void checkAttribute(TokenElementInfo element, ShallowEntity entity) {
		ENamingConventionTokenClass tokenClass = ENamingConventionTokenClass.ATTRIBUTES;
		if (isConstant(entity)) {
			tokenClass = ENamingConventionTokenClass.CONSTANTS;
		}
		checkEntityName(element, entity, NamingConventionGroup.create(language, tokenClass));
	}

	/**
	 * Checks the names declared by a local variable statement: against the constant convention for global constants,
	 * the global variable convention for other global ones and the local variable convention otherwise.
	 */
	protected void checkStatement(TokenElementInfo element, ShallowEntity entity) {
		if (!"local variable".equals(entity.getSubtype())) {
			return;
		}
		for (IToken token : ShallowParsingUtils.extractVariableNameTokens(entity.includedTokens())) {
			if (isGlobal(entity) && isConstant(entity)) {
				checkTokenName(element, token, ENamingConventionTokenClass.CONSTANTS);
			} else if (isGlobal(entity)) {
				checkTokenName(element, token, ENamingConventionTokenClass.GLOBAL_VARIABLES);
			} else {
				checkTokenName(element, token, ENamingConventionTokenClass.LOCAL_VARIABLES);
			}
		}
	}

	/** Returns whether the entity is declared at global level (no parent other than modules). */
	protected boolean isGlobal(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		return parent == null || parent.getType() == EShallowEntityType.MODULE;
	}

	/** Returns whether the entity declares a constant (const, or static and final/readonly). */
	protected boolean isConstant(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		return TokenStreamUtils.containsAny(tokens, ETokenType.CONST, ETokenType.CONSTANT)
				|| (TokenStreamUtils.containsAny(tokens, ETokenType.STATIC)
						&& TokenStreamUtils.containsAny(tokens, ETokenType.FINAL, ETokenType.READONLY));
	}

	/**
	 * Returns whether the method's name is not checked: methods without name, lambdas, constructors, destructors,
	 * operators and the {@link #getExcludedMethodSubTypes() excluded subtypes}.
	 */
	protected boolean isIgnoredMethodType(ShallowEntity entity) {
		String subtype = entity.getSubtype();
		return StringUtils.isEmpty(entity.getName()) || ShallowParsingUtils.isLambdaMethod(entity)
				|| subtype.contains("constructor") || subtype.contains("destructor") || subtype.contains("operator")
				|| getExcludedMethodSubTypes().contains(subtype);
	}

	/** Returns the method subtypes whose names are not checked. */
	protected Set<String> getExcludedMethodSubTypes() {
		return Set.of();
	}

	/** Checks the entity's name against the convention of the group. */
	protected void checkEntityName(TokenElementInfo element, ShallowEntity entity, NamingConventionGroup group) {
		checkEntityWithGivenName(element, entity, entity.getName(), group);
	}

	/** Checks the given name of the entity against the convention of the group. */
	protected void checkEntityWithGivenName(TokenElementInfo element, ShallowEntity entity, String name,
			NamingConventionGroup group) {
		if (StringUtils.isEmpty(name) || entity.includedTokens().isEmpty()) {
			return;
		}
		String simpleName = name.replaceAll(".*[.:]", "");
		IToken nameToken = entity.ownStartTokens().stream()
				.filter(token -> token.getText().equals(name) || token.getText().equals(simpleName)).findFirst()
				.orElse(entity.includedTokens().get(0));
		checkName(element, nameToken, name, group.getTokenClass());
	}

	/** Checks the token's text against the convention for the given kind of element. */
	protected void checkTokenName(TokenElementInfo element, IToken token, ENamingConventionTokenClass tokenClass) {
		checkName(element, token, token.getText(), tokenClass);
	}

	/** Adds a finding at the token if the name does not match the pattern of the kind of element. */
	private void checkName(TokenElementInfo element, IToken token, String name,
			ENamingConventionTokenClass tokenClass) {
		Pattern pattern = patterns.get(tokenClass);
		if (pattern == null || pattern.matcher(name).matches()) {
			return;
		}
		String message = "Name '" + name + "' does not match the naming convention for "
				+ tokenClass.getAttributeName().replace('-', ' ') + " (" + pattern.pattern() + ")";
		findings.add(element.getUniformPath(),
				new IndexFinding(language.name(), FINDINGS_CATEGORY, message, createLocation(element, token)));
	}

	/** Creates the location of the token in the unfiltered text of the element. */
	private static TextRegionLocation createLocation(TokenElementInfo element, IToken token) {
		StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
		int rawStartOffset = offsetTransformer.getUnfilteredOffset(token.getOffset());
		int rawEndOffset = offsetTransformer.getUnfilteredOffset(token.getEndOffset());
		return new TextRegionLocation(element.getUniformPath(), element.getUniformPath(), rawStartOffset,
				rawEndOffset, lineOffsetConverter.getLine(rawStartOffset), lineOffsetConverter.getLine(rawEndOffset));
	}
}
