package org.solmerio.engine.index.dependencies.magik;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Dependency extractor for MAGIK. Does not support references to generic
 * services, only dependencies when using a service action. For example, writing
 * a call to a service action like this
 * 
 * <pre>
 * magiksf_tests_service.do_something(1, "test");
 * </pre>
 * 
 * creates a dependency to the type defining the service "magiksf_tests_service",
 * as for definitions like
 * 
 * <pre>
 * def_slotted_exemplar(:magiksf_tests_service,
 * 		{{:do_something, _unset, {:p_integer, :p_string}},
 * 		//...
 * 		},
 * 		//...
 * )
 * </pre>
 */
public class MagikDependencyExtractor extends DependencyExtractorBase {

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) throws SolmeRioException {

		// Keyed by the source type; each value lists target types with their locations.
		Map<String, ListMap<String, TextRegionLocation>> dependencies = new HashMap<>();

		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(tokenElementInfo.getRawShallowEntities(), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			extractDependenciesFromStatement(statement, dependencies);
		}

		List<TypeDependencies> result = new ArrayList<>();
		for (Map.Entry<String, ListMap<String, TextRegionLocation>> entry : dependencies.entrySet()) {
			result.add(new TypeDependencies(entry.getKey(), entry.getValue()));
		}
		return result;
	}

	/** Extracts dependencies from a statement */
	private void extractDependenciesFromStatement(ShallowEntity statement,
			Map<String, ListMap<String, TextRegionLocation>> dependencies) throws SolmeRioException {

		List<IToken> tokens = MagikTypeExtractor.clearTokens(statement.ownStartTokens());
		// A type definition needs four tokens from i and a method call needs two, so each check
		// only runs where enough tokens remain.
		for (int i = 0; i < tokens.size() - 1; i++) {
			if (i < tokens.size() - 3 && MagikTypeExtractor.isTypeDefinitionAt(tokens, i)) {
				// A type definition position is not also checked as a method call.
				extractDependenciesFromTypeDefinition(tokens, i, dependencies);
			} else {
				extractDependenciesFromMethodCall(statement, dependencies, tokens, i);
			}
		}
	}

	/** Extracts dependencies from a type definition */
	private void extractDependenciesFromTypeDefinition(List<IToken> tokens, int startIndex,
			Map<String, ListMap<String, TextRegionLocation>> dependencies) {
		String creationMethodName = tokens.get(startIndex).getText();
		// Token layout is name ( : type, so the created type sits three tokens after the procedure
		// name.
		String createdType = tokens.get(startIndex + 3).getText();

		int index = TokenStreamUtils.find(tokens, startIndex, ETokenType.LPAREN);

		int end = TokenStreamUtils.findMatchingClosingToken(tokens, index + 1, ETokenType.LPAREN, ETokenType.RPAREN);

		// A missing or unmatched parenthesis yields an end at or before the start, meaning the
		// definition is incomplete.
		if (end <= index) {
			// incomplete definition
			return;
		}

		CCSMAssert.isTrue(MagikTypeExtractor.TYPE_DEFINING_PROCEDURES.containsKey(creationMethodName),
				"Missing creation method name: " + creationMethodName);

		int parameterIndex = MagikTypeExtractor.TYPE_DEFINING_PROCEDURES.get(creationMethodName);
		// The sublist drops both parentheses; commas inside braces do not split, so a brace
		// literal stays one argument.
		List<List<IToken>> parts = TokenStreamUtils.splitWithNesting(tokens.subList(index + 1, end - 1),
				ETokenType.COMMA, ETokenType.LBRACE, ETokenType.RBRACE);

		// Index is zero-based into the arguments, e.g. 2 is the third argument of
		// def_slotted_exemplar.
		if (parts.size() <= parameterIndex) {
			// incomplete definition
			return;
		}

		// Every identifier in the chosen argument becomes a target, not only the first.
		for (IToken token : parts.get(parameterIndex)) {
			if (token.getType() == ETokenType.IDENTIFIER) {
				String targetType = token.getText();
				dependencies.computeIfAbsent(createdType, x -> new ListMap<>()).add(targetType,
						createLocation(uniformPath, token));
			}
		}
	}

	/** Extracts dependencies from method call */
	private void extractDependenciesFromMethodCall(ShallowEntity statement,
			Map<String, ListMap<String, TextRegionLocation>> dependencies, List<IToken> tokens, int startIndex)
			throws SolmeRioException {

		String impliedTargetType = determineImpliedTargetType(tokens, startIndex);
		if (impliedTargetType == null) {
			// no valid target type found
			return;
		}

		String currentType = determineSurroundingTypeForStatement(statement);
		// Calls outside a method have no source type, and self-references are not recorded.
		if ((currentType == null) || currentType.equals(impliedTargetType)) {
			// surrounding type is not exactly known or self references
			return;
		}

		dependencies.computeIfAbsent(currentType, x -> new ListMap<>()).add(impliedTargetType,
				createLocation(uniformPath, tokens.get(startIndex)));
	}

	/** Determines the implied target type for the method call at given position */
	private String determineImpliedTargetType(List<IToken> tokens, int index) throws SolmeRioException {
		if (!TokenStreamUtils.hasTokenTypeSequence(tokens, index, ETokenType.IDENTIFIER, ETokenType.LPAREN)) {
			// no method call
			return null;
		}

		String methodName = tokens.get(index).getText();

		// An identifier followed by a dot before the name marks a receiver call such as
		// x.do_something(.
		boolean isMethodCall = (index >= 2)
				&& TokenStreamUtils.hasTokenTypeSequence(tokens, index - 2, ETokenType.IDENTIFIER, ETokenType.DOT);

		if (isMethodCall) {
			// For x.new( the receiver itself is the target type.
			if ("new".equals(methodName)) {
				return tokens.get(index - 2).getText();
			}
			return determineTypeFromMethodCall(methodName, typeLookupEnvironment);
		}

		// Plain calls only resolve to procedures defined somewhere, using the prefix the type
		// extractor adds.
		String procedureType = MagikTypeExtractor.PROCEDURE_PREFIX + methodName;
		if (typeLookupEnvironment.isKnownType(procedureType)) {
			return procedureType;
		}

		return null;
	}

	/**
	 * Returns the only known type defining the given method, or null if there is
	 * none or it is ambiguous.
	 */
	private static String determineTypeFromMethodCall(String methodName, ITypeLookupEnvironment typeLookupEnvironment)
			throws SolmeRioException {

		Set<String> externalTypes = new HashSet<>(
				MagikExternalMethodTypeManager.getInstance().getTypesForMethod(methodName));

		Set<String> types = typeLookupEnvironment.getTypesForMethod(methodName);
		// External types that are also defined locally do not count as ambiguity.
		externalTypes.removeAll(types);

		// Resolves only when exactly one local type defines the method and no other external type
		// does; otherwise the target is null.
		if ((types.size() == 1) && externalTypes.isEmpty()) {
			return CollectionUtils.getAny(types);
		}
		return null;
	}

	/** Determines the type of the method surrounding the given statement */
	private static String determineSurroundingTypeForStatement(ShallowEntity statement) {
		ShallowEntity parent = statement.getParent();
		while (parent != null) {
			// The nearest enclosing entity of subtype method decides the type; other entity types
			// are skipped.
			if ((parent.getType() == EShallowEntityType.METHOD) && "method".equals(parent.getSubtype())) {
				return extractTypeNameFromMethod(parent);
			}

			parent = parent.getParent();
		}

		return null;
	}

	/** Extract the type name from a method definition statement */
	private static String extractTypeNameFromMethod(ShallowEntity method) {
		List<IToken> tokens = method.ownStartTokens();

		int index = TokenStreamUtils.find(tokens, ETokenType.METHOD, ETokenType.IDENTIFIER);

		if (index != -1) {
			// In _method type.name the identifier right after the keyword is the type.
			return tokens.get(index + 1).getText();
		}

		return null;
	}

}
