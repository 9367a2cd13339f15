package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;
import eu.galriro.check.framework.util.tokens.TokenStreamParser;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.DependencyExtractionSettings;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.type.AttributeDefinition;
import org.solmerio.engine.index.dependencies.type.DetailedMethodSignature;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.sourcecode.pattern.EnumPatternMatcher;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Dependency extractor that handles method calls.
 *
 */
public class AbapCallDependencyExtractor {

	private final String uniformPath;

	private final UniqueAbapElementName ownElementName;

	private final AbapDependencyCollection dependencyCollection;

	private ITypeLookupEnvironment typeLookupEnvironment;

	private final boolean includeIntermediaryTypesInCallChain;

	private static final EnumSet<ETokenType> CHAINED_METHOD_CALL_TOKEN_TYPES = EnumSet
			.of(ETokenType.ARROW, ETokenType.EQGT);

	private static final EnumSet<ETokenType> ABAP_IDENTIFIER_TOKEN_TYPES = EnumSet.of(ETokenType.IDENTIFIER,
			ETokenType.CHARACTER_LITERAL, ETokenType.STRING_LITERAL);

	/**
	 * Checks whether the method name and its parameter list follow each other without
	 * whitespace.
	 */
	private static final BiPredicate<Integer, List<IToken>> METHOD_CALL_MATCHING_PREDICATE = (index, tokens) -> index
			+ 1 < tokens.size() && ABAP_IDENTIFIER_TOKEN_TYPES.contains(tokens.get(index).getType())
			&& tokens.get(index + 1).getType() == ETokenType.LPAREN
			&& tokens.get(index).getEndOffset() + 1 == tokens.get(index + 1).getOffset();

	/**
	 * Pattern for matching dependencies that originate from a <code>CALL FUNCTION</code>
	 * statement.
	 * <p>
	 * It is possible to pass either a identifier or string literal to specify the
	 * function to be called. So we check for both.
	 */
	private static final TokenTypePattern FUNCTION_CALL_PATTERN = new TokenTypePattern(
			"<CALL><FUNCTION>(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)");

	/**
	 * Pattern for matching a static method call.
	 * <p>
	 * The call subject is a classname. The call itself is then specified by a method
	 * name on that subject. It has a maximum match length of 9 tokens:
	 * <ol>
	 * <li>Optional CALL METHOD</li>
	 * <li>Optional LPAREN</li>
	 * <li>Classname identifier.</li>
	 * <li>Optional RPAREN to close the subject</li>
	 * <li>Call symbol</li>
	 * <li>Optional LPAREN to open the methodname for compound methods</li>
	 * <li>Methodname identifier</li>
	 * <li>Optional RPAREN</li>
	 * </ol>
	 */
	private static final TokenTypePattern STATIC_METHOD_CALL_PATTERN = new TokenTypePattern(
			"(<CALL><METHOD>)?<LPAREN>?(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)<RPAREN>?<EQGT><LPAREN>?(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)<RPAREN>?");

	/** Simple predicate to determine token is literal or identifier */
	private final static Predicate<IToken> TOKEN_IS_LITERAL_OR_IDENTIFIER = token -> token.getType()
			.getTokenClass() == ETokenType.ETokenClass.LITERAL || token.getType() == ETokenType.IDENTIFIER;

	/**
	 * Creates a dependency extractor for Call statements
	 */
	public AbapCallDependencyExtractor(String uniformPath, UniqueAbapElementName ownElementName,
			DependencyExtractionSettings settings, AbapDependencyCollection dependencyCollection,
			ITypeLookupEnvironment typeLookupEnvironment) {
		this.uniformPath = uniformPath;
		this.ownElementName = ownElementName;
		this.includeIntermediaryTypesInCallChain = settings.includeIntermediaryTypesInCallChain;
		this.dependencyCollection = dependencyCollection;
		this.typeLookupEnvironment = typeLookupEnvironment;
	}

	/** Processes a function call */
	void processFunctionCalls(List<IToken> tokens) {
		for (List<IToken> match : FUNCTION_CALL_PATTERN.matchAll(tokens)) {

			// Index 2 is the function name token, right after CALL and FUNCTION; the pattern
			// allows an identifier or a quoted literal there.
			IToken token = match.get(2);
			String referencedFunctionName = AbapDependencyExtractor.getReferencedAbapName(token);
			dependencyCollection.addDependencyToFunction(referencedFunctionName, token);
		}
	}

	/** Extracts static calls of normal class methods */
	void processClassMethodCalls(List<ShallowEntity> entities, ITypeLookupEnvironment typeLookupEnvironment,
			List<Type> includedTypes) {
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT)) {
			UnmodifiableList<IToken> tokens = statement.ownStartTokens();

			EnumPatternMatcher matcher = STATIC_METHOD_CALL_PATTERN.matcher(tokens);
			if (matcher.find()) {

				/* Isolate call statement */
				List<IToken> matchingTokens = tokens.subList(matcher.start(), matcher.end());

				/*
				 * There is at least one identifier in a static call, but sometimes there
				 * are more in a funtion like CL_ABSTRACT_CLASS=>A_METHOD( I_OBJECT). In
				 * the example, CL_ABSTRACT_CLASS and I_OBJECT are identifiers
				 */
				int indexOfClassNameTokenInMatch = CollectionUtils.indexOfFirstMatch(matchingTokens,
						TOKEN_IS_LITERAL_OR_IDENTIFIER);

				// A match always holds a class name token, because the pattern requires an
				// identifier or literal before EQGT.
				CCSMAssert.isTrue(indexOfClassNameTokenInMatch != -1, () -> "Could not find classname in static call: "
						+ tokens.get(0).getOriginId() + ":" + tokens.get(0).getLineNumber());

				/*
				 * Create reference to type
				 */
				IToken classNameToken = matchingTokens.get(indexOfClassNameTokenInMatch);
				// The class itself is always referenced, even when its type cannot be resolved
				// below.
				dependencyCollection.processTypeReference(AbapDependencyExtractor.getReferencedAbapName(classNameToken),
						classNameToken);

				Optional<Type> referencedType = AbapGlobalTypeResolutionUtils.lookupType(classNameToken.getText(),
						typeLookupEnvironment, AbapGlobalTypeResolutionUtils.ALL_DATATYPE_OBJECT_TYPES);

				/* Bail out early if type can not be resolved */
				if (!referencedType.isPresent()) {
					continue;
				}

				/*
				 * Now determine both references to the name of the type and the return
				 * types of the call
				 */
				int indexOfClassNameToken = TokenStreamUtils.indexOfByOffset(tokens, classNameToken.getOffset());
				// The chain starts after the first EQGT that follows the class name, so the class
				// name is not parsed again as a method.
				int indexOfArrowToken = TokenStreamUtils.firstTokenOfType(tokens, indexOfClassNameToken,
						ETokenType.EQGT);
				Optional<PotentiallyUnknownType> returnType = processCallChainAndReturnFinalReturnType(
						referencedType.get(), tokens, indexOfArrowToken + 1, includedTypes);

				/* Add return type unless the class name is the first token of the statement */
				if (indexOfClassNameToken != 0 && returnType.isPresent()) {
					dependencyCollection.addDependencyToReturnType(returnType.get(), tokens.get(0));
				}
			}

		}
	}

	/** Extracts instance calls */
	void processInstanceMethodCall(List<ShallowEntity> entities, ITypeLookupEnvironment typeLookupEnvironment,
			ITypeResolution typeResolution, List<Type> includedTypes) {
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT)) {
			if (TokenStreamUtils.containsSequence(statement.ownStartTokens(),
					AbapGlobalTypeResolutionUtils.CONSTRUCTOR_CALL_SEQUENCE)) {
				processConstructorCall(statement, typeLookupEnvironment, includedTypes);
			} else if (TokenStreamUtils.containsTokenIndexPredicate(statement.ownStartTokens(),
					METHOD_CALL_MATCHING_PREDICATE)) {
				processNormalInstanceMethodCall(statement, typeResolution, typeLookupEnvironment, includedTypes);
			}
		}
	}

	/**
	 * Processes a call chain and returns the type. This starts at
	 * methodIdentifierStartTokenIndex and follows instance accesses via ARROW tokens and
	 * static accesses via EQGT tokens. If and as long as each of these references a
	 * specific type, the next method is evaluated starting with the type of the
	 * attribute or method. If a type can not be determined, the reference to the type
	 * name is used to identify the type.
	 *
	 * @param initialSubjectType              The initial type of the call subject.
	 * @param methodIdentifierStartTokenIndex local token stream index of first methodcall
	 *                                        identifier
	 */
	private Optional<PotentiallyUnknownType> processCallChainAndReturnFinalReturnType(Type initialSubjectType,
			List<IToken> tokens, int methodIdentifierStartTokenIndex, List<Type> includedTypes) {

		Optional<PotentiallyUnknownType> subjectTypeInfo = Optional
				.of(new PotentiallyUnknownType(initialSubjectType, initialSubjectType.getName()));

		TokenStreamParser parser = new TokenStreamParser(tokens, methodIdentifierStartTokenIndex);

		while (subjectTypeInfo.isPresent() && !parser.isDone()) {
			// Once a link in the chain has only a type name and no resolved type, the remaining
			// links cannot be resolved, so the whole chain gives no type.
			if (!subjectTypeInfo.get().preciseTypeIsKnown()) {
				/*
				 * If the return type of a previous call in the call chain was not known,
				 * it is likely also in this case. Thus, we bail out here.
				 */
				return Optional.empty();
			}
			Type subjectType = subjectTypeInfo.get().preciseType;
			// An optional EQGT or ARROW is consumed first, so the branch below is chosen by the
			// token just consumed.
			parser.consumeAnyOf(EnumSet.of(ETokenType.EQGT, ETokenType.ARROW));
			int iterationStartIndex = parser.getConsumedTokenCount();
			if (parser.previousTokenTypeIs(ETokenType.EQGT)) {
				subjectTypeInfo = processStaticCallAndGetReturnType(subjectType, parser);
			} else if (parser.previousTokenTypeIs(ETokenType.ARROW)) {
				subjectTypeInfo = processInstanceCallAndGetReturnType(subjectType, parser, includedTypes);
			} else if (iterationStartIndex == 0 || parser.previousTokenTypeIs(ETokenType.EQ)) {
				subjectTypeInfo = processInstanceCallAndGetReturnType(subjectTypeInfo.get().preciseType, parser,
						includedTypes);
			} else {
				return Optional.empty();
			}
			// A DOT ends the statement, so the type reached here is the final return type. It is
			// returned without being recorded as an intermediary.
			if (parser.isAnyOf(EnumSet.of(ETokenType.DOT))) {
				return subjectTypeInfo;
			}

			// Intermediary types are recorded only when the setting is on and more of the chain
			// follows. The final type is left for the caller to record, which avoids a duplicate.
			if (includeIntermediaryTypesInCallChain && !parser.isDone() && subjectTypeInfo.isPresent()) {
				dependencyCollection.addDependencyToReturnType(subjectTypeInfo.get(),
						tokens.subList(iterationStartIndex, parser.getConsumedTokenCount())
								.toArray(new IToken[0]));
			}
		}

		return subjectTypeInfo;
	}

	/** Processes a static call or attribute access and returns its return type. */
	private Optional<PotentiallyUnknownType> processStaticCallAndGetReturnType(Type subjectType,
			TokenStreamParser parser) {
		Optional<IToken> firstIdentifier = parser.consumeOneOrZeroOf(ABAP_IDENTIFIER_TOKEN_TYPES);
		// EQGT not followed by a name leaves nothing to resolve.
		if (firstIdentifier.isEmpty()) {
			// no first identifier -> something is wrong with this call sequence
			return Optional.empty();
		}

		Optional<String> returnTypeName;
		Optional<Type> returnType;
		if (parser.currentType() == ETokenType.LPAREN) {
			Optional<DetailedMethodSignature> calledSignature = AbapGlobalTypeResolutionUtils
					.getCalledMethodSignature(firstIdentifier.get().getText(), subjectType, typeLookupEnvironment);
			returnTypeName = AbapGlobalTypeResolutionUtils.getMethodReturnType(calledSignature);
			returnType = returnTypeName.flatMap(type -> AbapGlobalTypeResolutionUtils.lookupType(type,
					typeLookupEnvironment, AbapGlobalTypeResolutionUtils.ALL_DATATYPE_OBJECT_TYPES));

			parseParameterListAndHandleDataDeclarations(parser, calledSignature);
		} else if (CHAINED_METHOD_CALL_TOKEN_TYPES.contains(parser.currentType())
				|| parser.currentType() == ETokenType.DOT) {
			returnTypeName = getTypeOfAttribute(subjectType, firstIdentifier.get().getText())
					.map(AbapGlobalTypeResolutionUtils::stripRefTo);
			returnType = returnTypeName
					.flatMap(typeName -> AbapDependencyExtractor.findType(typeLookupEnvironment, typeName, ownElementName));
		} else {
			return Optional.empty();
		}
		return PotentiallyUnknownType.createFromOrEmpty(returnType, returnTypeName);
	}

	/** Processes an instance call or attribute access and returns its return type. */
	private Optional<PotentiallyUnknownType> processInstanceCallAndGetReturnType(Type subjectType,
			TokenStreamParser parser, List<Type> includedTypes) {

		Optional<String> returnTypeName = Optional.empty();

		Optional<Type> returnType = Optional.empty();

		Optional<IToken> firstIdentifier = parser.consumeOneOrZeroOf(ABAP_IDENTIFIER_TOKEN_TYPES);
		Optional<IToken> secondIdentifier = Optional.empty();
		// A TILDE after the first identifier marks an interface-qualified name such as INTF~METH.
		// The first identifier is then the interface and the second the method.
		if (parser.consumeOneOrZeroOf(ETokenType.TILDE).isPresent()) {
			secondIdentifier = parser.consumeOneOrZeroOf(ABAP_IDENTIFIER_TOKEN_TYPES);
		}

		if (firstIdentifier.isPresent() && secondIdentifier.isPresent()) {
			IToken targetTypeToken = firstIdentifier.get();
			IToken methodNameToken = secondIdentifier.get();
			Optional<Type> subjectInterfaceType = lookupTypeInTypeList(targetTypeToken.getText(), includedTypes,
					typeLookupEnvironment);

			// Without the interface type the method signature cannot be found, so this link gives
			// no type.
			if (!subjectInterfaceType.isPresent()) {
				return Optional.empty();
			}

			Optional<DetailedMethodSignature> calledSignature = AbapGlobalTypeResolutionUtils.getCalledMethodSignature(
					methodNameToken.getText(), subjectInterfaceType.get(), this.typeLookupEnvironment);

			returnTypeName = AbapGlobalTypeResolutionUtils.getMethodReturnType(calledSignature);
			returnType = returnTypeName.flatMap(typeName -> lookupTypeInTypeList(typeName, includedTypes,
					typeLookupEnvironment));

			parseParameterListAndHandleDataDeclarations(parser, calledSignature);
		} else if (firstIdentifier.isPresent() && parser.currentType() == ETokenType.LPAREN) {
			IToken methodNameToken = firstIdentifier.get();
			Optional<DetailedMethodSignature> calledSignature = AbapGlobalTypeResolutionUtils.getCalledMethodSignature(
					methodNameToken.getText(), subjectType, this.typeLookupEnvironment);
			returnTypeName = AbapGlobalTypeResolutionUtils.getMethodReturnType(calledSignature);
			returnType = returnTypeName
					.flatMap(typeName -> AbapDependencyExtractor.findType(typeLookupEnvironment, typeName, ownElementName));

			parseParameterListAndHandleDataDeclarations(parser, calledSignature);
		} else if (firstIdentifier.isPresent() && CHAINED_METHOD_CALL_TOKEN_TYPES.contains(parser.currentType())) {
			returnTypeName = getTypeOfAttribute(subjectType, firstIdentifier.get().getText())
					.map(AbapGlobalTypeResolutionUtils::stripRefTo);
			returnType = returnTypeName
					.flatMap(typeName -> AbapDependencyExtractor.findType(typeLookupEnvironment, typeName, ownElementName));
		}

		return PotentiallyUnknownType.createFromOrEmpty(returnType, returnTypeName);
	}

	/** Parses param list and handle data declarations if necessary */
	private void parseParameterListAndHandleDataDeclarations(TokenStreamParser parser,
			Optional<DetailedMethodSignature> calledSignature) {
		Pair<Boolean, List<IToken>> parameterTokens = parser.skipBalancedParentheses();
		// Parameters are only inspected when the parentheses were balanced and the called
		// signature was found. The parser has moved past the list either way.
		if (parameterTokens.getFirst() && calledSignature.isPresent()) {
			List<IToken> tokens = parameterTokens.getSecond();
			Optional<AbapMethodCallRecognizer.MethodCallInfo> methodCall = AbapMethodCallRecognizer
					.parseParameterList(tokens, calledSignature.get().methodName);
			if (!methodCall.isPresent()) {
				return;
			}

			List<Integer> dataDeclarationIndices = TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0,
					tokens.size(), ETokenType.DATA, ETokenType.LPAREN);

			for (Map.Entry<String, String> importingParameter : methodCall.get().getImportingParameters().entrySet()) {
				String parameterValue = importingParameter.getValue();
				// Only importing parameters that receive an inline DATA declaration create a type
				// reference. All other actual parameters are skipped.
				if (!parameterValue.toUpperCase().contains("DATA (")) {
					continue;
				}

				// Cuts the variable name out of an inline declaration value. For "DATA ( LV_RESULT
				// )" it skips the six characters of "DATA (", drops the last character and trims,
				// giving "LV_RESULT".
				String parameterName = parameterValue.substring("DATA (".length(), parameterValue.length() - 1).trim();
				// Each index points at a DATA token followed by LPAREN, so index + 2 is the
				// declared name. The name is compared ignoring case, as ABAP names are.
				Optional<Integer> parameterNameTokenIndex = dataDeclarationIndices.stream()
						.filter(index -> tokens.get(index + 2).getText().equalsIgnoreCase(parameterName)).findFirst();

				// An importing parameter at the call site takes its type from the EXPORTING
				// parameter of the same name in the called signature.
				Optional<String> importingType = getExportingParameterTypeName(calledSignature.get(),
						importingParameter.getKey());
				
				if (importingType.isPresent() && parameterNameTokenIndex.isPresent()) {
					// The four tokens DATA, LPAREN, name and RPAREN mark where the reference sits.
					// This assumes the declaration's closing parenthesis follows the name
					// directly.
					dependencyCollection.processTypeReference(importingType.get(), tokens
							.subList(parameterNameTokenIndex.get(), parameterNameTokenIndex.get() + 4).toArray(new IToken[0]));
				}
			}
		}
	}


	/** Get a type of an attribute by name. */
	private static Optional<String> getTypeOfAttribute(Type subjectType, String attributeName) {
		return subjectType.getAttributeByName(attributeName).map(AttributeDefinition::getType);
	}

	/** Processes a constructor call */
	private void processConstructorCall(ShallowEntity statement, ITypeLookupEnvironment typeLookupEnvironment,
			List<Type> includedTypes) throws AssertionError {
		int startIndex = TokenStreamUtils.firstTokenOfTypeSequence(statement.ownStartTokens(), 0,
				AbapGlobalTypeResolutionUtils.CONSTRUCTOR_CALL_SEQUENCE);

		CCSMAssert.isTrue(startIndex != -1, "called with non-matching shallow entity: " + statement);

		IToken constructedTypeNameToken = statement.ownStartTokens().get(startIndex + 1);
		String constructedTypeName = constructedTypeNameToken.getText();

		// A "#" in place of a type name means the type is inferred, so there is no name to resolve
		// or add as a dependency.
		if (constructedTypeName.equals("#")) {
			return;
		}

		Optional<Type> constructedType = lookupTypeInTypeList(constructedTypeName, includedTypes,
				typeLookupEnvironment);
		TextRegionLocation statementLocation = DependencyExtractorBase.createLocation(uniformPath,
				statement.ownStartTokens().get(startIndex));
		if (constructedType.isPresent()) {
			// The chain after the constructor starts two tokens past the first RPAREN found after
			// the constructor sequence.
			int startAfterConstructorIndex = TokenStreamUtils.firstTokenOfTypeSequence(statement.ownStartTokens(),
					startIndex, ETokenType.RPAREN);
			Optional<PotentiallyUnknownType> returnType = processCallChainAndReturnFinalReturnType(
					constructedType.get(), statement.ownStartTokens(), startAfterConstructorIndex + 2, includedTypes);
			if (startAfterConstructorIndex != 0 && returnType.isPresent()) {
				dependencyCollection.addDependencyToReturnType(returnType.get(), constructedTypeNameToken);
			}
		}

		// The constructed type is always added as a class or interface dependency, even when it
		// could not be resolved.
		dependencyCollection.addDependency(constructedTypeName, statementLocation, EAbapObjectType.CLAS,
				EAbapObjectType.INTF);
	}

	/**
	 * Looks up typeName in a given registry. It can either use the simple name of the
	 * typeName or try to find the type with the name of any of the potential containing
	 * types included as a prefix.
	 *
	 * The potential containing types are either supplied via <code>potentialContainingTypes</code> or one of the
	 * includes of ownElementName.
	 */
	private Optional<Type> lookupTypeInTypeList(String typeName, List<Type> potentialContainingTypes,
			ITypeLookupEnvironment typeLookupEnvironment) {

		// Lookup order is the plain name first, then each included type as prefix in list order,
		// then the own element name. The first hit wins.
		Optional<Type> type = AbapGlobalTypeResolutionUtils.lookupType(typeName, typeLookupEnvironment, AbapGlobalTypeResolutionUtils.ALL_DATATYPE_OBJECT_TYPES);
		if (type.isPresent()) {
			return type;
		}
		for (Type potentialContainingType : potentialContainingTypes) {
			// Only the part of the containing type name before '@' is used. For example
			// "ZCL_OUTER@X" and "LCL_INNER" give "ZCL_OUTER.LCL_INNER".
			type = AbapGlobalTypeResolutionUtils.lookupType(StringUtils.getFirstPart(potentialContainingType.getName(), '@') + '.'
					+ typeName, typeLookupEnvironment, AbapGlobalTypeResolutionUtils.ALL_DATATYPE_OBJECT_TYPES);
			if (type.isPresent()) {
				return type;
			}
		}

		// The last resort treats the type as local to the element being analysed.
		type = AbapGlobalTypeResolutionUtils.lookupType(ownElementName.getUniqueName() + '.' + typeName,
				typeLookupEnvironment, AbapGlobalTypeResolutionUtils.ALL_DATATYPE_OBJECT_TYPES);
		if (type.isPresent()) {
			return type;
		}

		return Optional.empty();
	}

	/** Processes a normal (non-dynamic) instance call */
	private void processNormalInstanceMethodCall(ShallowEntity statement, ITypeResolution typeResolution,
			ITypeLookupEnvironment typeLookupEnvironment, List<Type> includedTypes) {

		int methodNameTokenIndex = TokenStreamUtils.firstTokenMatchingIndexPredicate(statement.ownStartTokens(), 0,
				METHOD_CALL_MATCHING_PREDICATE);
		// The scan runs backwards from the method name to the nearest EQ, ARROW or EQGT, so a
		// compound name like INTF~METH is taken whole.
		int methodIdentifierTokenIndex = determineStartIndexOfMethodIdentifier(statement.ownStartTokens(),
				methodNameTokenIndex);

		CCSMAssert.isTrue(methodNameTokenIndex != -1, "called with non-matching shallow entity: " + statement);

		Optional<Type> subjectType = determineCallSubjectType(methodNameTokenIndex, statement, typeResolution,
				typeLookupEnvironment, includedTypes);
		if (subjectType.isEmpty()) {
			/* If the subject type can not be determined, skip this Statement */
			return;
		}

		IToken methodNameToken = statement.ownStartTokens().get(methodNameTokenIndex);
		Optional<PotentiallyUnknownType> returnType = processCallChainAndReturnFinalReturnType(subjectType.get(),
				statement.ownStartTokens(), methodIdentifierTokenIndex, includedTypes);
		// The return type only counts when an EQ comes before the method identifier, meaning the
		// result is assigned.
		if (returnType.isPresent() && TokenStreamUtils.contains(statement.ownStartTokens(), 0,
				methodIdentifierTokenIndex, ETokenType.EQ)) {
			dependencyCollection.addDependencyToReturnType(returnType.get(), methodNameToken);
		}
	}

	/**
	 * Determines the index of the start of the (compound) method identifier. A compound
	 * identifier (consisting of multiple tokens separated by tildes) start after an EQ,
	 * ARROW or EQGT token. If this operator can not be found in the sequence, the first
	 * token of the sequence is returned.
	 */
	private static int determineStartIndexOfMethodIdentifier(List<IToken> tokens, int methodNameTokenIndex) {
		for (int i = methodNameTokenIndex; i >= 0; i--) {
			if (EnumSet.of(ETokenType.EQ, ETokenType.ARROW, ETokenType.EQGT).contains(tokens.get(i).getType())) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Determines the type of the call subject. The subject can either be an instance (
	 * <code>-></code>), a static reference (<code>=></code>) or an assignment (
	 * <code>=</code>).
	 * <p>
	 * For each of these operations we have two cases:
	 * <ol>
	 * <li>The current type (<code>types</code>) is referenced <code>ME</code> or no
	 * subject is given (e.g. <code>me->foo()</code> or <code>foo()</code> respectively)
	 * <li>another type is referenced (e.g. <code>$targetvar->foo()</code>)
	 * </ol>
	 * <p>
	 * For case (1) we simply return the current type from <code>types</code>. For case
	 * (2) we first need to determine the CQSE-Scanner-Type of <code>$targetvar</code>.
	 * <p>
	 * For both cases (1) and (2) we are then able to resolve the AbapGlobalTypeResolving
	 * Type using <code>typeLookupEnvironment</code> and return the resulting type.
	 * <p>
	 */
	private Optional<Type> determineCallSubjectType(int methodNameTokenIndex, ShallowEntity statement,
			ITypeResolution typeResolution, ITypeLookupEnvironment typeLookupEnvironment, List<Type> includedTypes) {
		UnmodifiableList<IToken> statementTokens = statement.ownStartTokens();
		int callSymbolTokenIndex = previousTokenMatchingIndexPredicate(statementTokens, methodNameTokenIndex,
				(index, predicateTokens) -> EnumSet.of(ETokenType.ARROW, ETokenType.EQGT, ETokenType.EQ)
						.contains(predicateTokens.get(index).getType()));

		/* Whether a subject for the calls was specified */
		boolean callSubjectSpecified = callSymbolTokenIndex != -1
				&& statementTokens.get(callSymbolTokenIndex).getType() != ETokenType.EQ;

		/* Determine call subject type */
		if (!callSubjectSpecified) {
			return determineCurrentType(statement, typeLookupEnvironment, includedTypes);
		} else {
			/* Subject is not statically specified, so we check the call subject */
			if (callSymbolTokenIndex == 0) {
				/* Unresolvable case */
				return Optional.empty();
			}

			String instanceIdentifierName = statementTokens.get(callSymbolTokenIndex - 1).getText();

			// ME and SUPER are compared ignoring case, as ABAP keywords are. SUPER resolves to the
			// first listed supertype of the enclosing type.
			if (instanceIdentifierName.equalsIgnoreCase("ME")) {
				return determineCurrentType(statement, typeLookupEnvironment, includedTypes);
			} else if (instanceIdentifierName.equalsIgnoreCase("SUPER")) {
				/* If the first supertype can not be found, return empty optional */
				Optional<Type> parentType = determineCurrentType(statement, typeLookupEnvironment, includedTypes);
				return parentType.flatMap(type -> getFirstSuperType(type, includedTypes, typeLookupEnvironment));
			} else {
				TypedVariable subjectTypeInfo = typeResolution.getTypeLookup(statement)
						.getTypeInfo(instanceIdentifierName);

				// A variable unknown to the type lookup gives null here, and the subject then
				// stays unresolved.
				if (subjectTypeInfo == null) {
					return Optional.empty();
				}

				// Reference prefixes are stripped so that a variable declared as a reference
				// resolves to its target type.
				return lookupTypeInTypeList(AbapGlobalTypeResolutionUtils.stripRefTo(subjectTypeInfo.getTypeName()),
						includedTypes, typeLookupEnvironment);
			}
		}

	}

	/** Determines the index of the previous symbol matching the matcher. */
	private static int previousTokenMatchingIndexPredicate(UnmodifiableList<IToken> tokens, int methodNameTokenIndex,
			BiPredicate<Integer, List<IToken>> matcher) {
		for (int i = methodNameTokenIndex; i >= 0; i--) {
			if (matcher.test(i, tokens)) {
				return i;
			}
		}
		return -1;
	}

	/** Determines GlobalAbapTyperesolution type of the current call subject */
	private Optional<Type> determineCurrentType(ShallowEntity statement, ITypeLookupEnvironment typeLookupEnvironment,
			List<Type> includedTypes) {
		Optional<ShallowEntity> parentTypeEntity = ShallowEntityTraversalUtils.findParentEntity(statement,
				entity -> entity.getType() == EShallowEntityType.TYPE);

		// A statement outside any TYPE entity has no current type.
		if (parentTypeEntity.isEmpty()) {
			return Optional.empty();
		} else {
			return lookupTypeInTypeList(parentTypeEntity.get().getName(), includedTypes, typeLookupEnvironment);
		}
	}

	/** Returns the first super type of a type */
	private Optional<Type> getFirstSuperType(Type type, List<Type> includedTypes,
			ITypeLookupEnvironment typeLookupEnvironment) {
		List<String> supertypes = type.getSuperTypes();
		// Only the first supertype is used. A type with no supertypes gives no type for SUPER.
		if (supertypes.isEmpty()) {
			return Optional.empty();
		} else {
			return lookupTypeInTypeList(supertypes.get(0), includedTypes, typeLookupEnvironment);
		}
	}

	/**
	 * Resolves the type name of an exporting parameter within a method signature by name
	 *
	 * @return Potentially the type name of the parameter
	 */
	private static Optional<String> getExportingParameterTypeName(DetailedMethodSignature signature,
			String parameterName) {
		for (TypedVariable parameter : signature.parameters) {
			if (parameter.getModifiers().stream().anyMatch(modifier -> modifier.getType() == ETokenType.EXPORTING)
					&& parameter.getVariableName().equalsIgnoreCase(parameterName)) {
				// A parameter whose type name is the "<unknown type>" marker gives no type name
				// rather than a name that cannot be looked up.
				if (!parameter.getTypeName().equals("<unknown type>")) {
					return Optional.of(AbapGlobalTypeResolutionUtils.stripRefTo(parameter.getTypeName()));
				} else {
					return Optional.empty();
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * This class makes working with types that are not explicitly resolved within a call
	 * chain easier. It allows to contain resolved types (e.g. if they are contained in
	 * the Abap Global Type Registry) or unresolved type names. It simplifies handling
	 * both {@link Optional#isPresent()} and {@link Optional#isEmpty()} cases of it.
	 */
	static class PotentiallyUnknownType {

		/** Type if it could be resolved, can be null. */
		public final Type preciseType;

		/** Name of the type, is always specified. */
		public final String typeName;

		/**
		 * Creates a new {@link PotentiallyUnknownType} from a preciseType and
		 * correspondig typeName.
		 */
		public PotentiallyUnknownType(Type preciseType, String typeName) {
			this.preciseType = preciseType;
			this.typeName = typeName;
		}

		/**
		 * Creates a new {@link PotentiallyUnknownType} from an optional precise type and
		 * an optional typeName name. If neither preciseType nor typeName are given, no
		 * value is returned. If a preciseType is given, it must also have a typeName
		 * associated. If a preciseType is given, a {@link PotentiallyUnknownType}
		 * containing both preciseType and its name is returned. Otherwise, if a typeName
		 * is given, it is used.
		 *
		 * @param preciseType (Optional) The type object of the referenced object
		 * @param typeName    (Optional) The typeName of the referenced object
		 */
		private static Optional<PotentiallyUnknownType> createFromOrEmpty(Optional<Type> preciseType,
				Optional<String> typeName) {
			if (preciseType.isPresent()) {
				// When a precise type is present, a type name must be too, otherwise get() throws.
				return Optional.of(new PotentiallyUnknownType(preciseType.get(), typeName.get()));
			} else if (typeName.isPresent()) {
				// Only a name is known here. preciseType stays null, and preciseTypeIsKnown then
				// stops any later chain evaluation.
				return Optional.of(new PotentiallyUnknownType(null, typeName.get()));
			}
			return Optional.empty();
		}

		/** Determines whether preciseType is specified */
		public boolean preciseTypeIsKnown() {
			return preciseType != null;
		}
	}

}
