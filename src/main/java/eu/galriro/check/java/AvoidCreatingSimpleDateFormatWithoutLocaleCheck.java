package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Checks if SimpleDateFormat objects are initialized with specified locale
 * string.
 */
@Check(name = AvoidCreatingSimpleDateFormatWithoutLocaleCheck.CHECK_NAME, description = AvoidCreatingSimpleDateFormatWithoutLocaleCheck.CHECK_DESCRIPTION, groupName = "Correctness", languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION }, defaultEnablement = EFindingEnablement.YELLOW)
public class AvoidCreatingSimpleDateFormatWithoutLocaleCheck extends EntityCheckBase {

	/** Check name */
	public static final String CHECK_NAME = "Avoid creating SimpleDateFormat objects without specifiying the Locale";
	/** Description */
	public static final String CHECK_DESCRIPTION = "`SimpleDateFormat` objects should not be initialized without specifying a `Locale` object. Otherwise, the default locale of the current system is used. This can lead to different results on different machines. Example for a valid object creation:\r\n"
			+ "```java\r\n" + "SimpleDateFormat simpleDateFormat = new SimpleDateFormat(\"dd.MM.yyyy\", Locale.GERMANY);\r\n"
			+ "```";

	/** SimpleDateFormat import class name */
	private static final String SIMPLE_DATE_FORMAT_FULL_CLASS_NAME = "java.text.SimpleDateFormat";
	// Only a bare simple name is matched at construction sites; a qualified "new
	// java.text.SimpleDateFormat(...)" is not found, since the token after NEW must be this
	// identifier followed by "(".
	private static final String SIMPLE_DATE_FORMAT_SIMPLE_CLASS_NAME = "SimpleDateFormat";

	/** Locale import class name */
	private static final String LOCALE_FULL_CLASS_NAME = "java.util.Locale";

	/** Finding Message */
	private static final String FINDING_MESSAGE = "`SimpleDateFormat` constructor should specify `Locale`";

	/**
	 * Maps the type identifier str : "SimpleDateFormat" to the fully qualified
	 * type name : "java.text.SimpleDateFormat".
	 */
	private final Map<String, String> typeImports = new HashMap<>();

	/**
	 * Set of packages whose types were imported using a wildcard expression,
	 * e.g {@code "java.util".*}.
	 */
	private final Set<String> wildcardImports = new HashSet<>();

	@Override
	protected String getXPathSelectionString() {
		// Getting all statements and attributes because all can use the
		// constructor expression
		return "//TYPE//STATEMENT | //TYPE/ATTRIBUTE";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Only the entity's own start tokens are scanned, so a constructor nested in a child
		// entity is handled when that child is selected, not twice here.
		List<IToken> tokens = entity.ownStartTokens();
		processPlainConstructors(tokens, entity);
		processLambdaLikeConstructor(tokens);
	}

	/**
	 * @see #processEntity(ShallowEntity)
	 */
	private void processPlainConstructors(List<IToken> tokens, ShallowEntity containingEntity) throws CheckException {
		// Each index points at the NEW token, so the class name sits at index + 1 and the opening
		// parenthesis at index + 2.
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.NEW, ETokenType.IDENTIFIER,
				ETokenType.LPAREN);
		for (int index : indices) {
			IToken classNameToken = tokens.get(index + 1);

			if (!classNameToken.getText().equals(SIMPLE_DATE_FORMAT_SIMPLE_CLASS_NAME)) {
				continue;
			}

			// index + 3 is the first token after "(", which is the starting point the
			// matching-parenthesis search expects; for "new SimpleDateFormat()" it is already the
			// ")".
			int firstArgumentOrClosingParenthesisTokenIndex = index + 3;
			int rightParenthesisTokenIndex = TokenStreamUtils.findMatchingClosingToken(tokens,
					firstArgumentOrClosingParenthesisTokenIndex,
					ETokenType.LPAREN, ETokenType.RPAREN);
			// The sublist runs from NEW through the matching ")" inclusive, so the argument tokens
			// are positions 3 up to size - 1.
			List<IToken> constructorCallTokens = tokens.subList(index, rightParenthesisTokenIndex + 1);
			if (isSimpleDateFormatConstructorCallWithoutLocale(constructorCallTokens, containingEntity)) {
				createFinding(FINDING_MESSAGE, constructorCallTokens);
			}
		}
	}

	// A constructor reference can never pass a Locale, so every "SimpleDateFormat::new" is
	// reported, with the whole entity as the finding location.
	private void processLambdaLikeConstructor(List<IToken> tokens) throws CheckException {
		// (SimpleDateFormat::new,)|(supply(SimpleDateFormat::new))
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.IDENTIFIER,
				ETokenType.DOUBLE_COLON, ETokenType.NEW);
		for (int index : indices) {
			IToken classNameToken = tokens.get(index);

			if (!classNameToken.getText().equals(SIMPLE_DATE_FORMAT_SIMPLE_CLASS_NAME)) {
				continue;
			}

			// One finding is created per occurrence, each covering all tokens of the entity.
			createFinding(FINDING_MESSAGE, tokens);
		}
	}

	/**
	 * Returns whether the given constructor call does not have exactly two
	 * arguments with a {@code Locale} as the second one.
	 */
	private boolean isSimpleDateFormatConstructorCallWithoutLocale(List<IToken> constructorCallTokens,
			ShallowEntity containingEntity) throws CheckException {

		// Strips "new SimpleDateFormat (" and the closing ")"; for "new SimpleDateFormat()" this
		// is empty.
		List<IToken> parameterListTokens = constructorCallTokens.subList(3, constructorCallTokens.size() - 1);
		// Splitting only at top-level commas keeps a call such as "f(a, b)" as one argument.
		List<List<IToken>> parameterTokenLists = TokenStreamUtils.splitWithNesting(parameterListTokens, ETokenType.COMMA,
				ETokenType.LPAREN, ETokenType.RPAREN);
		// Any call with other than two arguments is reported, including the one-argument and
		// no-argument forms; a two-argument call is reported unless its second argument is a
		// Locale.
		if (parameterTokenLists.size() != 2) {
			return true;
		}

		ScopedTypeLookup lookup = context.getTypeResolution(getCodeViewOption()).getTypeLookup(containingEntity);
		List<IToken> secondParameterTokens = parameterTokenLists.get(1);
		// Only the second argument is tested, matching the (pattern, Locale) constructor.
		return !isOfType(secondParameterTokens, LOCALE_FULL_CLASS_NAME, lookup);
	}

	@Override
	public void execute() throws CheckException {
		// Imports must be collected before importedProperly is consulted, both here and later in
		// isOfType.
		processImports((simpleName, fullyQualifiedName) -> typeImports.put(simpleName, fullyQualifiedName),
				packageName -> wildcardImports.add(packageName));

		// If SimpleDateFormat is not imported as java.text.SimpleDateFormat, either directly or by
		// wildcard, no entity of the file is processed.
		if (importedProperly(SIMPLE_DATE_FORMAT_SIMPLE_CLASS_NAME, SIMPLE_DATE_FORMAT_FULL_CLASS_NAME)) {
			super.execute();
		}
	}

	/**
	 * Allows to process import entities in a file. The given
	 * {@code processTypeIdentifiers} {@link BiConsumer} is called with the
	 * simple type name and the import entity name.
	 */
	private void processImports(BiConsumer<String, String> processTypeIdentifiers,
			Consumer<String> processPackageImportedViaWildcard) throws CheckException {
		List<ShallowEntity> typeImportEntities = select("/META[subtype('import')]");
		typeImportEntities.stream().map(ShallowEntity::getName).forEach(importIdentifier -> {
			String lastPart = StringUtils.getLastPart(importIdentifier, '.');
			// Wildcard imports go into the package set; every other import is keyed by its last
			// name part.
			if (lastPart.equals("*")) {
				// Drop the trailing "*" so the package can be compared as a prefix
				processPackageImportedViaWildcard.accept(importIdentifier.substring(0, importIdentifier.length() - 1));
			} else {
				processTypeIdentifiers.accept(lastPart, importIdentifier);
			}
		});
	}

	/**
	 * Returns whether the given tokens are of the given type.
	 */
	private boolean isOfType(List<IToken> tokens, String fullyQualifiedClassName, ScopedTypeLookup lookup) {
		// An empty argument cannot be typed, so it never counts as a Locale.
		if (tokens.isEmpty()) {
			return false;
		}

		String simpleClassName = StringUtils.getLastPart(fullyQualifiedClassName, '.');
		if (!importedProperly(simpleClassName, fullyQualifiedClassName)) {
			return false;
		}

		// A single token is treated as a variable name and resolved through the scoped type
		// lookup; an unknown name yields null and is not a Locale.
		if (tokens.size() == 1) {
			TypedVariable typedVariable = lookup.getTypeInfo(tokens.get(0).getText());
			if (typedVariable == null) {
				return false;
			}
			return typedVariable.getTypeName().equals(simpleClassName);
		}
		// Otherwise an inline "new Locale(...)" and a constant such as "Locale.GERMANY" are
		// recognised; method calls and other expressions return false, so they are reported.
		if (tokens.size() == 3 && tokens.get(0).getText().equals(simpleClassName)
				&& tokens.get(1).getText().equals(".") && tokens.get(2).getType() == ETokenType.IDENTIFIER) {
			return true;
		}
		if (tokens.get(0).getType() == ETokenType.NEW) {
			return tokens.get(1).getText().equals(simpleClassName);
		}

		return false;
	}

	/**
	 * Checks if the given type identifier has been imported properly, i.e. the
	 * type identifiers corresponds to the given fully-qualified name. It handles
	 * the cases both with a wildcard as well as imports of the form
	 * {@code import some.package.TypeName} where {@code some.package.TypeName}
	 * would be the FQN of the type.
	 * 
	 * @param simpleName
	 *            Type identifier of the type e.g. {@code System} would be the
	 *            identifier for the {@code java.lang.System} class.
	 * @param fullyQualifiedName
	 *            the fully-qualified class name e.g. {@code java.lang.System}
	 */
	private boolean importedProperly(String simpleName, String fullyQualifiedName) {
		// An explicit single-type import decides alone; wildcards are consulted only when no such
		// import exists.
		if (typeImports.containsKey(simpleName)) {
			return typeImports.get(simpleName).equals(fullyQualifiedName);
		}
		// The stored package keeps its trailing ".", so "java.util." is a prefix of
		// "java.util.Locale"; any deeper type name under that package also matches.
		return wildcardImports.stream().anyMatch(
				packageName -> StringUtils.longestCommonPrefix(fullyQualifiedName, packageName).equals(packageName));
	}
}
