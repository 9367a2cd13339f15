package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.abap.OpenSqlWriteStatement;
import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This analyzer resolves ABAP dependencies between programs and maps them to
 * types. Deterministic name resolution is needed, so that the linking algorithms
 * can find the corresponding nodes in the type dependency graph.
 * <p>
 * The following dependencies are extracted:
 * <ul>
 * 	<li>Dependencies to referenced types, e.g. in type specifications and type casts
 * 	<li>Dependencies between classes and methods extracted from code
 * 	<li>Dependencies between classes caused by inheritance and implemented interfaces
 * 	<li>Dependencies between programs resulting from include directives
 * 	<li>Dependencies to tables and views accessed by OpenSQL statements
 * 	<li>Dependencies to type pools, authorization objects and transactions
 * </ul>
 * 
 * Implementation note:
 * 
 * This analyzer derives the fully-qualified name of the element from its path.
 */
public class AbapDependencyExtractor extends DependencyExtractorBase {

	/** Filter all include statements, optionally with an <code>IF FOUND</code> addition. */
	private static final TokenTypePattern INCLUDE_PATTERN = new TokenTypePattern(
			"<INCLUDE><IDENTIFIER>(<IF><FOUND>)?<DOT>");

	/**
	 * Filter all class declaration statements in which the classes are instantiated in for example a
	 * <code>DATA</code> ,<code>CATCH</code>, or <code>RAISING</code> statement.
	 */
	private static final TokenTypePattern TYPE_PATTERN = new TokenTypePattern("(<TYPE>|<CATCH>|<RAISING>)<IDENTIFIER>");

	/** Filter all class declaration statements with references declared. */
	private static final TokenTypePattern REFERENCE_PATTERN = new TokenTypePattern("<TYPE><REF><TO><IDENTIFIER>");

	/** Filter all type casting statements. */
	private static final TokenTypePattern TYPE_CAST_PATTERN = new TokenTypePattern("<CAST><IDENTIFIER><LPAREN>");

	/** Filter all inheritance declaration statements. */
	private static final TokenTypePattern INHERITANCE_PATTERN = new TokenTypePattern("<INHERITING><FROM><IDENTIFIER>");

	/** Filter all interface declaration statements. */
	private static final TokenTypePattern INTERFACE_PATTERN = new TokenTypePattern("<INTERFACES><IDENTIFIER>");

	/**
	 * Reassigned on every call to extractDependencies and read by all processing helpers, so it
	 * must be set before any of them runs; an instance therefore cannot extract two elements
	 * concurrently.
	 */
	private AbapDependencyCollection dependencyCollection = null;

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo, ISolmeRioLogger logger) {
		UniqueAbapElementName ownElementName = AbapUtils.createElementNameFromPath(uniformPath);

		dependencyCollection = new AbapDependencyCollection(uniformPath, ownElementName, settings,
				typeLookupEnvironment);
		AbapCallDependencyExtractor callDependencyExtractor = new AbapCallDependencyExtractor(uniformPath,
				ownElementName, settings, dependencyCollection, typeLookupEnvironment);

		List<IToken> tokens = getTokens(tokenElementInfo);

		// Stays null when parsing fails. The token-pattern steps below still run, so only method
		// calls and OpenSQL dependencies are lost for a file that does not parse.
		List<ShallowEntity> entities = null;
		try {
			entities = ShallowParserFactory.createParser(ELanguage.ABAP).parseTopLevel(tokens);
		} catch (ShallowParserException e) {
			logger.warn("Parsing Exception while extracting dependencies from " + tokenElementInfo.getUniformPath(),
					e);
		}

		// Includes must be processed before the method-call steps, because the included types they
		// return are passed to them for resolving calls.
		List<Type> includedTypes = processIncludes(tokens, typeLookupEnvironment);

		callDependencyExtractor.processFunctionCalls(tokens);

		if (entities != null) {
			ITypeResolution typeResolution = AbapGlobalTypeResolutionUtils.createGlobalTypeResolution(entities,
					typeLookupEnvironment);

			// Method calls
			callDependencyExtractor.processClassMethodCalls(entities, typeLookupEnvironment, includedTypes);
			callDependencyExtractor.processInstanceMethodCall(entities, typeLookupEnvironment, typeResolution,
					includedTypes);

			processOpenSQLStatements(entities, typeResolution);
		}

		processTypeSpecifications(tokens);
		processRefToTypeSpecifications(tokens);
		processTypeCasts(tokens);
		processInheritance(tokens);
		processTypePoolReferences(tokens);
		processAuthorityCheckObjectReferences(tokens);
		processCallTransactionReferences(tokens);

		// Always exactly one entry, keyed by the unique name derived from the uniform path.
		return Collections.singletonList(new TypeDependencies(ownElementName.getUniqueName(),
				dependencyCollection.getDependencies()));
	}

	/** Dependencies caused by OpenSQL statements reading from or writing to TABL or VIEW. */
	private void processOpenSQLStatements(List<ShallowEntity> entities, ITypeResolution typeResolution) {
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT)) {
			UnmodifiableList<IToken> tokens = statement.ownStartTokens();

			if (isQueryStatement(tokens)) {
				// The returned index points at FROM, so one is added to reach the table name. For
				// tokens SELECT * FROM t, FROM is at index 2 and the name at 3.
				List<Integer> nameIndices = TokenStreamUtils
						.firstTokenOfTypeSequences(tokens, 0, ETokenType.FROM, ETokenType.IDENTIFIER).stream()
						.map(index -> index + 1).collect(Collectors.toList());
				dependencyCollection.addDependenciesForTokenTexts(nameIndices, tokens, EAbapObjectType.TABL,
						EAbapObjectType.VIEW);
			} else if (isPossibleDatabaseWriteAccessStatement(tokens)) {
				OpenSqlWriteStatement openSqlWriteStatement = OpenSqlWriteStatement.create(statement, tokens,
						typeResolution);
				// Writes to internal tables are not database accesses and add no dependency; a
				// null result means no write statement could be built from the tokens.
				if (openSqlWriteStatement != null && !openSqlWriteStatement.targetsInternalTable()) {
					dependencyCollection.addDependency(openSqlWriteStatement.getTableNameToken(), EAbapObjectType.TABL,
							EAbapObjectType.VIEW);
				}
			}
		}
	}

	/** 
	 * Check if the start of the statement contains an insert, modify, update or delete keyword.
	 * Keywords nested deeper in a statement, as in the following, are not matched.
	 * <pre>ASSERT ID some_id FIELDS some_variable CONDITION insert it = line(...).</pre>
	 */
	private static boolean isPossibleDatabaseWriteAccessStatement(UnmodifiableList<IToken> tokens) {
		// Only the leading part of the statement is checked, so a keyword that appears later, as
		// in the ASSERT example above, does not count as a write.
		return TokenStreamUtils.containsAny(tokens, 0, 1, ETokenType.INSERT, ETokenType.MODIFY, ETokenType.UPDATE,
				ETokenType.DELETE);
	}

	/** Return whether the given tokens seem to belong to a query statement. */
	private static boolean isQueryStatement(List<IToken> tokens) {
		return TokenStreamUtils.startsWith(tokens, ETokenType.SELECT) ||
				TokenStreamUtils.startsWith(tokens, ETokenType.WITH) ||
				TokenStreamUtils.startsWith(tokens, ETokenType.OPEN, ETokenType.CURSOR);
	}

	private void processCallTransactionReferences(List<IToken> tokens) {
		// The index points at CALL; adding two skips TRANSACTION and reaches the character literal
		// that names the transaction.
		List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.CALL,
				ETokenType.TRANSACTION, ETokenType.CHARACTER_LITERAL).stream()
				.map(index -> index + 2).collect(Collectors.toList());
		dependencyCollection.addDependenciesForTokenTexts(nameIndices, tokens, EAbapObjectType.TRAN);
	}

	private void processAuthorityCheckObjectReferences(List<IToken> tokens) {
		// Adding two skips AUTHORITY-CHECK and OBJECT to reach the literal naming the
		// authorization object.
		List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.AUTHORITY_CHECK,
				ETokenType.OBJECT, ETokenType.CHARACTER_LITERAL).stream()
				.map(index -> index + 2).collect(Collectors.toList());
		dependencyCollection.addDependenciesForTokenTexts(nameIndices, tokens, EAbapObjectType.SUSO);
	}

	private void processTypePoolReferences(List<IToken> tokens) {
		// The trailing DOT is part of the sequence, so a statement matches only when a single pool
		// name is followed directly by the dot; one is added to reach that name.
		List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.TYPE_POOLS,
				ETokenType.IDENTIFIER, ETokenType.DOT).stream()
				.map(index -> index + 1).collect(Collectors.toList());
		dependencyCollection.addDependenciesForTokenTexts(nameIndices, tokens, EAbapObjectType.TYPE);
	}

	/**
	 * Processes include statements in a program or class implementation and returns the known included types.
	 */
	private List<Type> processIncludes(List<IToken> tokens, ITypeLookupEnvironment typeLookupEnvironment) {
		List<Type> includedTypes = new ArrayList<>();
		for (List<IToken> match : INCLUDE_PATTERN.matchAll(tokens)) {

			// Index 1 is the identifier directly after INCLUDE; the optional IF FOUND addition
			// follows it.
			String includedProgram = match.get(1).getText();
			TextRegionLocation location = createLocation(uniformPath, match.get(1));

			Optional<UniqueAbapElementName> knownType = dependencyCollection.addDependency(includedProgram, location,
					EAbapObjectType.PROG, EAbapObjectType.FUGR);

			// Only includes that resolve to a known type are returned; unresolved ones are not
			// used for call resolution.
			if (knownType.isPresent()) {
				includedTypes.add(typeLookupEnvironment.lookupType(knownType.get().getUniqueName()));
			}
		}
		return includedTypes;
	}

	/**
	 * Model reference to type dependencies like
	 * 
	 * <pre>
	 * <code>DATA some_name TYPE REF TO some_type.</code>
	 * </pre>
	 */
	private void processRefToTypeSpecifications(List<IToken> tokens) {
		for (List<IToken> match : REFERENCE_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			dependencyCollection.processTypeReference(targetName, token);
		}
	}

	/**
	 * Model type dependencies like
	 *
	 * <pre>
	 * <code>DATA some_name TYPE some_type.</code>
	 * </pre>
	 * 
	 * or
	 * 
	 * <pre>
	 * <code>CATCH some_exception.</code>
	 * </pre>
	 */
	private void processTypeSpecifications(List<IToken> tokens) {
		for (List<IToken> match : TYPE_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			dependencyCollection.processTypeReference(targetName, token);
		}
	}

	/** Model type casts. */
	private void processTypeCasts(List<IToken> tokens) {
		for (List<IToken> match : TYPE_CAST_PATTERN.matchAll(tokens)) {
			// The match ends with the left parenthesis, so the type name is taken from index 1
			// instead of from the last token.
			IToken token = match.get(1);
			String targetName = token.getText();

			// In CAST #( ... ) the type is inferred, so no named type exists to depend on.
			if (!targetName.equals("#")) {
				dependencyCollection.processTypeReference(targetName, token);
			}
		}
	}

	/** Model inheritance and implemented interface declarations. */
	private void processInheritance(List<IToken> tokens) {
		for (List<IToken> match : INHERITANCE_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			dependencyCollection.processTypeReference(targetName, token);
		}

		for (List<IToken> match : INTERFACE_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			dependencyCollection.processTypeReference(targetName, token);
		}
	}

	/**
	 * Returns the type with the given name if a local class or interface of the own element or a global type is
	 * known which matches by its name.
	 */
	public static Optional<Type> findType(ITypeLookupEnvironment typeLookupEnvironment, String typeName,
			UniqueAbapElementName ownElementName) {

		// local classes and interfaces are looked up under the unique name of the own element first
		UniqueAbapElementName className = new UniqueAbapElementName(typeName, EAbapObjectType.CLAS);
		UniqueAbapElementName interfaceName = new UniqueAbapElementName(typeName, EAbapObjectType.INTF);

		// Local types are stored under the own element's unique name followed by a dot and the
		// local type's unique name.
		String localTypesPrefix = ownElementName.getUniqueName() + ".";
		// Local types are checked before global ones, and a local class before a local interface,
		// so a local type hides a global type of the same name.
		if (typeLookupEnvironment.isKnownType(localTypesPrefix + className.getUniqueName())) {
			return Optional.of(typeLookupEnvironment.lookupType(localTypesPrefix + className.getUniqueName()));
		} else if (typeLookupEnvironment.isKnownType(localTypesPrefix + interfaceName.getUniqueName())) {
			return Optional.of(typeLookupEnvironment.lookupType(localTypesPrefix + interfaceName.getUniqueName()));
		}

		Optional<Type> type = AbapGlobalTypeResolutionUtils.lookupType(typeName, typeLookupEnvironment,
				AbapGlobalTypeResolutionUtils.ALL_DATATYPE_OBJECT_TYPES);
		if (type.isPresent()) {
			return type;
		}

		return Optional.empty();
	}

	/**
	 * Returns the name of the element the token is referencing. For example, this can be the content of a string
	 * literal or a character literal, or an identifier without its leading "@".
	 */
	public static String getReferencedAbapName(IToken token) {
		String tokenText = token.getText();
		// Literals are stripped of their first and last characters, the quotes, and then trimmed;
		// a literal shorter than two characters is returned unchanged.
		if (token.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL && tokenText.length() >= 2) {
			return tokenText.substring(1, tokenText.length() - 1).trim();
		}

		// In OpenSQL a leading @ escapes a host variable, so @lv_name becomes lv_name.
		if (token.getType().getTokenClass() == ETokenType.ETokenClass.IDENTIFIER && tokenText.startsWith("@")) {
			return StringUtils.stripPrefix(tokenText, "@").trim();
		}

		return tokenText;
	}

	private static List<IToken> getTokens(TokenElementInfo tokenElementInfo) {
		// Comments are dropped and the ABAP preprocessor applied before any pattern matching, so
		// the patterns see statements as consecutive tokens.
		return new AbapPreprocessor().preprocess(tokenElementInfo.getUniformPath(),
				getRawTokensWithoutComments(tokenElementInfo));
	}
}
