package org.solmerio.engine.index.dependencies.cs;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.type.AttributeDefinition;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This processor determines the dependencies between CS {@linkplain Type types}.
 */
public class CsDependencyExtractor extends DependencyExtractorBase {

	/** List of imported namespaces together with the locations of their using statements. */
	private final PairList<String, ElementLocation> importedElements = new PairList<>();

	/** Namespace aliases created via using declarations. */
	private final Map<String, String> usingAliases = new HashMap<>();

	/** The list of all dependencies detected so far. */
	private final List<TypeDependencies> typeDependencies = new ArrayList<>();

	/**
	 * Keywords that name built-in types; an identifier right after one of these is a declared
	 * name, not a type reference, so handleIdentifier drops it.
	 */
	private static final EnumSet<ETokenType> PRIMITIVE_TYPE_KEYWORDS = EnumSet.of(ETokenType.BYTE, ETokenType.SBYTE,
			ETokenType.INT, ETokenType.UINT, ETokenType.SHORT, ETokenType.USHORT, ETokenType.LONG, ETokenType.ULONG,
			ETokenType.FLOAT, ETokenType.DOUBLE, ETokenType.CHAR, ETokenType.BOOL, ETokenType.OBJECT,
			ETokenType.STRING, ETokenType.DECIMAL);

	/**
	 * Keywords after which an identifier is the name being declared; void is included so that
	 * method names after it are dropped too.
	 */
	private static final EnumSet<ETokenType> TYPE_DECLARATION_KEYWORDS = EnumSet.of(ETokenType.CLASS, ETokenType.VOID,
			ETokenType.INTERFACE, ETokenType.ENUM);

	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo, ISolmeRioLogger logger) {
		// The extractor instance keeps aliases, imports and results as fields, so each call must
		// start empty or a file would see the usings of the previous one.
		reset();
		ShallowEntity.traverse(tokenElementInfo.getRawShallowEntities(), new DependencyExtractingTypeVisitor());
		// The returned list is the field itself, so the next call to this method clears it.
		return typeDependencies;
	}

	/** Resets state. */
	private void reset() {
		typeDependencies.clear();
		usingAliases.clear();
		importedElements.clear();
	}

	/**
	 * The visitor which extracts the dependencies from a shallow entity tree.
	 */
	private class DependencyExtractingTypeVisitor extends CsTypeVisitorBase {

		/** Shows whether the analyzer is currently inside a class constructor call. */
		private boolean inClassConstructorCall = false;

		/** Shows whether the analyzer is inside a typeof expression. */
		private boolean inTypeOfExpression = false;

		/** The attributes of the current type. */
		private Set<String> attributes = CollectionUtils.emptySet();

		/** Creates new instance. */
		protected DependencyExtractingTypeVisitor() {
			// Passes false to the base visitor, whereas the type extractor passes true.
			super(false);
		}

		/** {@inheritDoc} */
		@Override
		public boolean visit(ShallowEntity entity) {
			// The base visit must run first so that the current namespace is up to date before a
			// using statement is resolved against it.
			super.visit(entity);

			if (isUsingStatement(entity)) {
				visitUsingStatement(entity);
			} else if (isAnnotation(entity)) {
				collectIdentifiers(entity);
			}
			return true;
		}

		/**
		 * Visits the using statement {@link ShallowEntity}, name of the imported element and alias is extracted.
		 */
		private void visitUsingStatement(ShallowEntity entity) {
			List<String> parts = new ArrayList<>();
			UnmodifiableList<IToken> tokens = entity.includedTokens();
			String alias = null;
			boolean staticUsing = false;

			// iterate over all tokens of the using part and collect parts of the namespace
			for (int i = 1; i < tokens.size() - 1; i++) {
				IToken token = tokens.get(i);
				if (token.getType() == ETokenType.EQ) {
					// if token is = then we are in an alias definition part
					// thus we reset the array an save the last name
					alias = StringUtils.concat(parts, "");
					parts.clear();
				} else if (token.getType() == ETokenType.STATIC) {
					staticUsing = true;
				} else {
					parts.add(token.getText());
				}
			}

			String importedElement = StringUtils.concat(parts, "");

			// An alias naming exactly its own target, as in "using A = A;", is not kept as an
			// alias and falls through to the static or plain import branches.
			if (alias != null && !alias.equals(importedElement)) {
				usingAliases.put(alias, importedElement);
			} else if (staticUsing) {
				// the using imports the static members of a type
				collectIdentifiers(entity);
			} else {
				// Imports are stored already resolved against the enclosing namespaces, so later
				// lookups can qualify identifiers with them directly.
				importedElements.add(
						resolveImportedNamespace(getCurrentNamespace(), importedElement),
						DependencyExtractorBase.createLocation(CsDependencyExtractor.this.uniformPath, tokens)
				);
			}
		}

		/**
		 * Fixes broken (short) using statements like
		 * <pre>
		 *   using A.B.C;
		 * </pre>
		 * to refer to
		 * <pre>
		 *   do.some.thing.A.B.C
		 * </pre>
		 * Moreover, relative using statements like
		 * <pre>
		 *   using Some.C;
		 * </pre>
		 * are rewritten to refer from the current namespace like:
		 * <pre>
		 *   do.some.Some.C
		 * </pre>
		 */
		private String resolveImportedNamespace(String currentNamespace, String importedNamespace) {
			String resolvedImportedNamespace = importedNamespace;
			// Resolution happens only when the name as written is not a prefix of a known type.
			// Each recursion drops one trailing namespace segment: in a.b.c, "X.Y" is tried as
			// a.b.c.X.Y, then a.b.X.Y, then a.X.Y, and unchanged if none match.
			if (!typeLookupEnvironment.hasTypeWithPrefix(importedNamespace + '.') &&
					!StringUtils.isEmpty(currentNamespace)) {

				// first try to expand from the current namespace to all parent namespaces
				String qualifiedNamespace = this.toQualifiedName(currentNamespace, importedNamespace);
				if (typeLookupEnvironment.hasTypeWithPrefix(qualifiedNamespace + '.')) {
					resolvedImportedNamespace = qualifiedNamespace;
				} else if (currentNamespace.indexOf('.') != -1) {
					resolvedImportedNamespace = resolveImportedNamespace(
							StringUtils.removeLastPart(currentNamespace, '.'),
							importedNamespace);
				}
			}
			return resolvedImportedNamespace;
		}

		/** Returns whether the given shallow entity is a using statement. */
		private boolean isUsingStatement(ShallowEntity entity) {
			// The parser reports using directives as META entities whose subtype is the lower-case
			// keyword "using".
			return entity.getType() == EShallowEntityType.META
					&& entity.getSubtype().equals(ETokenType.USING.name().toLowerCase());
		}

		/** Returns whether the given shallow entity is an annotation. */
		private boolean isAnnotation(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.META
					&& entity.getSubtype().equals("annotation");
		}

		/**
		 * Visits the type {@link ShallowEntity}, extracts all identifiers and links them to the declared type.
		 */
		@Override
		protected void visitType(ShallowEntity entity) {
			String namespace = getCurrentNamespace();
			String currentType = toQualifiedName(namespace, entity.getName());

			// the attributes of this type and all of its super types are in scope
			attributes = getAllAttributeNames(namespace, currentType, new HashSet<>());

			// Identifiers are gathered before resolution, and the shared identifier state is
			// cleared afterwards, so each type only gets the references inside its own tokens.
			collectIdentifiers(entity);

			// collect all dependencies of this type in a map and add this entity to our type list.
			ListMap<String, ElementLocation> dependencies = new ListMap<>();

			// collect all dependencies
			collectDependenciesFromIdentifiers(namespace, currentType, dependencies);

			// only consider importedElements that could not be bound to known types
			if (settings.includeThirdPartyDependencies) {
				collectThirdPartyDependencies(dependencies);
			}

			typeDependencies.add(new TypeDependencies(currentType, dependencies));

			// Resetting here keeps a half-built identifier from leaking into the next visited
			// type.
			inIdentifier = false;
			currentIdentifierTokens.clear();
			identifiers.clear();
		}

		private Set<String> getAllAttributeNames(String namespace,
												 String typeName,
												 Set<String> seenTypes) {
			if (seenTypes.contains(typeName)) {
				return CollectionUtils.emptySet();
			}

			seenTypes.add(typeName);
			Set<String> attributeNames = new HashSet<>();

			Type type = typeLookupEnvironment.lookupType(typeName);
			if (type != null) {
				attributeNames.addAll(getOwnAttributes(type).stream()
						.map(attribute -> attribute.name)
						.collect(Collectors.toSet()));

				attributeNames.addAll(getAllAttributeNamesFromSuperTypes(namespace, type, seenTypes));
			}
			return attributeNames;
		}

		private List<AttributeDefinition> getOwnAttributes(Type type) {
			List<AttributeDefinition> attributes = type.getAttributes();
			if (attributes == null) {
				return CollectionUtils.emptyList();
			}
			return attributes;
		}

		private Set<String> getAllAttributeNamesFromSuperTypes(String namespace, Type type, Set<String> seenTypes) {
			List<String> superTypes = type.getSuperTypes();
			if (superTypes == null) {
				return CollectionUtils.emptySet();
			}

			Set<String> result = new HashSet<>();
			for (String superType : superTypes) {
				// Super types are resolved against the subtype's namespace and name, because the
				// names are stored as written in the subtype's declaration.
				Optional<String> resolvedSuperType = resolveType(superType, namespace, type.getName());
				if (resolvedSuperType.isPresent()) {
					// The super type's own namespace is used for its ancestors, since their names
					// were written in that type's file.
					String superTypeNamespace = StringUtils.removeLastPart(resolvedSuperType.get(), '.');
					result.addAll(getAllAttributeNames(superTypeNamespace, resolvedSuperType.get(), seenTypes));
				}
			}
			return result;
		}

		private void collectThirdPartyDependencies(ListMap<String, ElementLocation> dependencies) {
			for (int i = 0; i < importedElements.size(); i++) {
				String importedNamespace = importedElements.getFirst(i);
				// Only imports that prefix no known type count as third-party; every type in the
				// file gets them, with the location of the using statement.
				if (!typeLookupEnvironment.hasTypeWithPrefix(importedNamespace + '.')) {
					// using to files from other libraries
					dependencies.add(importedNamespace, importedElements.getSecond(i));
				}
			}
		}

		private void collectDependenciesFromIdentifiers(String namespace, String currentType,
				ListMap<String, ElementLocation> dependencies) {
			for (int i = 0; i < identifiers.size(); i++) {
				String identifier = identifiers.getFirst(i);

				// if the identifier refers to a known type we add it to the dependency map.
				Optional<String> resolvedType = resolveType(identifier, namespace, currentType);
				// References to the type itself are left out, so a type never depends on itself.
				if (resolvedType.isPresent() && !resolvedType.get().equals(currentType)) {
					dependencies.add(resolvedType.get(), identifiers.getSecond(i));
				}
			}
		}

		/**
		 * Collects the identifiers defined in the given {@link ShallowEntity} in
		 * form of tokens.
		 */
		private void collectIdentifiers(ShallowEntity entity) {
			// visit all other tokens contained in the type
			for (IToken token : entity.ownStartTokens()) {
				visitToken(token);
			}
			for (ShallowEntity childEntity : entity.getChildren()) {
				// Nested types are skipped here because the base visitor calls visitType for them
				// separately, which gives each its own dependency entry.
				if (isType(childEntity)) {
					// types will be visited by the type visitor and therefore not be handle here
					continue;
				}
				List<IToken> includedTokens = childEntity.includedTokens();
				// The enum literal's first token is the name it declares, not a reference, so it
				// is skipped; the remaining tokens, such as an initializer, are still scanned.
				if (isEnumLiteral(childEntity) && !includedTokens.isEmpty()) {
					// if there is aa enum literal, cut out the first token, which is the literal itself
					includedTokens = includedTokens.subList(1, includedTokens.size());
				}
				for (IToken token : includedTokens) {
					visitToken(token);
				}
			}
			for (IToken token : entity.ownEndTokens()) {
				visitToken(token);
			}
		}

		/** Checks if the given entity is an enum literal. */
		private boolean isEnumLiteral(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.ATTRIBUTE && entity.getSubtype().equals("enum literal");
		}

		/** Checks if the given entity is a type. */
		private boolean isType(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.TYPE && TYPE_SUBTYPES.contains(entity.getSubtype());
		}

		/**
		 * Handles the given token.
		 *
		 * Fullstops preceded ed by an identifier indicate namespace separators, thus they are added to the current
		 * identifier, all other fullstops split identifiers, thus they need to be handled as tokens.
		 */
		private void visitToken(IToken token) {
			switch (token.getType()) {
			case IDENTIFIER:
				handleIdentifier(token);
				break;
			case DOT:
				addNamespaceSeparatorIfInIdentifier(token);
				break;
			case LBRACK:
				// [ -> called an array indexer so we are no longer in a class ctor() call
				inClassConstructorCall = false;
				break;
			default:
				handleToken(token);
			}
			// Every branch of handleIdentifier depends on the type of the token before it, so this
			// must be recorded after the current token has been handled.
			previousTokenType = token.getType();
		}

		/**
		 * Handles the identifiers depending which is the current identifier and what was read before it.
		 */
		private void handleIdentifier(IToken identifierToken) {
			// Two identifiers in a row, as in "Foo bar", mean that the first is a complete type
			// name and the second a declared variable.
			if (previousTokenType == ETokenType.IDENTIFIER && !currentIdentifierTokens.isEmpty()) {
				// if the previous token was an identifier then the current identifier is complete,
				// so we save it to the identifiers and clear the queue.
				addCurrentIdentifier(CsDependencyExtractor.this.uniformPath);
				currentIdentifierTokens.clear();
			} else if (PRIMITIVE_TYPE_KEYWORDS.contains(previousTokenType)
					|| TYPE_DECLARATION_KEYWORDS.contains(previousTokenType)) {
				// if previous token was a primitive type keyword or a `class` or `void` identifier
				// the we are in a declaration and so has to clear the current identifier to ignore this identifier,
				// since it is a local variable.
				currentIdentifierTokens.clear();
			} else if (previousTokenType == ETokenType.DOT) {
				// if the previous token was a fullstop.
				// Fullstops are handled when we process a next identifier.
				final String previousIdentifier = StringUtils.stripSuffix(getCurrentIdentifierText(), ".");
				// A chain starting with an attribute, as in "field.Method", is member access, so
				// the whole chain is dropped instead of being read as a qualified type.
				if (attributes.contains(previousIdentifier)) {
					// the fullstop was preceded by an attribute identifier.
					// since the identifier is used as an attribute it has already been recorded.
					currentIdentifierTokens.clear();
				} else if (currentIdentifierTokens.size() > 0) {
					// if it was not an attribute we must process / visit the identifier further, so it gets added
					// to the queue.
					currentIdentifierTokens.add(identifierToken);
				}
			} else {
				// in all other cases we just add the identifier to the current queue
				currentIdentifierTokens.clear();
				currentIdentifierTokens.add(identifierToken);
			}
			inIdentifier = true;
		}

		private void handleToken(IToken token) {
			if (token.getType() == ETokenType.NEW) {
				// we found new -> so we are probably in a class ctor() call and need to remember that
				// so that when we meet a ( the last element in identifier is a type name.
				inClassConstructorCall = true;
			}

			if (token.getType() == ETokenType.TYPEOF) {
				// we found a `typeof` expression so remember that this expression
				// only uses the following identifier as a type name.
				inTypeOfExpression = true;
			}

			// A non-identifier token ends the identifier being collected; handling happens only if
			// one is actually pending.
			if (inIdentifier && !currentIdentifierTokens.isEmpty()) {
				handleTokenInIdentifier(token);
			}

			inIdentifier = false;
		}

		private void handleTokenInIdentifier(IToken token) {
			// After new, a parenthesis starts a constructor call, so the collected name is a type
			// and is kept whole instead of being cut down as a method name.
			boolean isMethodCall = token.getType() == ETokenType.LPAREN && !inClassConstructorCall;
			if (isMethodCall || token.getType() == ETokenType.EQ) {
				// The queue contains the name of a method -> e.g.
				// This.Handler.GoAnywhere( () =>  this.apa_bapa );
				// -> remove the name of the method -> (goAnywhere) ( and also the potentially
				// preceding fullstop from the queue, so that the rest can be recognized as a dependency
				// (the class `this.Handler` should be extracted in this example).
				if (TokenStreamUtils.lastTokenOfType(currentIdentifierTokens, eu.galriro.check.framework.scanner
						.ETokenType.DOT) != -1) {
					// Only qualified calls are kept: "A.B.Run(" records A.B, while an unqualified
					// "Run(" records nothing.
					removeLastPartOfCurrentIdentifier(ETokenType.DOT);
					// only consider identifier if there is something left (i.e., not just an unqualified method call)
					if (!currentIdentifierTokens.isEmpty()) {
						addCurrentIdentifier(CsDependencyExtractor.this.uniformPath);
					}
				}
			} else if (inTypeOfExpression || !attributes.contains(getCurrentIdentifierText())) {
				addCurrentIdentifier(CsDependencyExtractor.this.uniformPath);
			}
			// Both flags hold for one identifier only; they are reset whichever branch was taken.
			inClassConstructorCall = false;
			inTypeOfExpression = false;
			currentIdentifierTokens.clear();
		}

		/**
		 * This method will return the unique type name for a given identifier
		 * and a current namespace and type. It will try to resolve the type by
		 * namespace aliases, non qualified names and aliases for sub paths.
		 */
		private Optional<String> resolveType(String identifier, String ownNamespace, String ownType) {
			if (typeLookupEnvironment.isKnownType(identifier)) {
				return Optional.of(identifier);
			}

			// Aliases are expanded recursively; a cycle of aliases that resolve to each other
			// would never end.
			if (usingAliases.containsKey(identifier)) {
				// the identifier is an alias, so we insert the concrete type
				return resolveType(usingAliases.get(identifier), ownNamespace, ownType);
			}

			// here we try to resolve the type from the given namespace and the using instructions as indexer
			Optional<String> type;
			type = resolveUnqualifiedType(identifier, ownNamespace, ownType);
			if (type.isPresent()) {
				return type;
			}

			// try to resolve alias identifier (qualified names that are accessed via an alias)
			type = resolveTypeViaNamespaceAlias(identifier, ownNamespace, ownType);
			if (type.isPresent()) {
				return type;
			}

			// as soon an alias is self expanding (i.e., its target starts with its name) we know that everything else
			// will not result in successfully resolving the type (this is probably due to using the same name for both
			// a namespace and a type, e.g., " using some.Type = Test.some.Type;"), so the last part of a qualified
			// identifier is only stripped if there is no such alias
			if (identifier.indexOf('.') != -1 && !hasSelfExpandingAlias(identifier)) {
				type = resolveType(StringUtils.removeLastPart(identifier, '.'), ownNamespace, ownType);
				if (type.isPresent()) {
					return type;
				}
			}

			// iterate over all parent namespaces and resolve if possible
			String namespace = ownNamespace;
			while (namespace.indexOf('.') != -1) {
				namespace = StringUtils.removeLastPart(namespace, '.');
				String qualifiedName = namespace + '.' + identifier;
				if (typeLookupEnvironment.isKnownType(qualifiedName)) {
					return Optional.of(qualifiedName);
				}
			}

			return Optional.empty();
		}

		/** Returns whether an identifier refers to an alias that explicitly expands to itself. */
		private boolean hasSelfExpandingAlias(String identifier) {
			for (String alias : usingAliases.keySet()) {
				if (identifier.startsWith(alias) && usingAliases.get(alias).startsWith(alias)) {
					return true;
				}
			}
			return false;
		}

		/** Tries to expand Identifiers via aliases. */
		private Optional<String> resolveTypeViaNamespaceAlias(String identifier, String ownNamespace, String ownType) {
			for (String alias : usingAliases.keySet()) {
				if (identifier.startsWith(alias + ".")) {
					String namespace = usingAliases.get(alias);

					// replace the leading alias by the namespace part that it stands in for
					String typeName = namespace + StringUtils.stripPrefix(identifier, alias);
					// A target starting with its own alias would be rewritten again on every pass,
					// as in "using some.Type = some.X"; returning empty stops the recursion.
					if (namespace.startsWith(alias) && identifier.startsWith(alias)) {
						// if the alias translation (i.e., that namespace starts with alias too) and the 
						// original identifier start with the alias, then the original identifier will never resolve,
						// so return a failing result here
						return Optional.empty();
					} else {
						return resolveType(typeName, ownNamespace, ownType);
					}
				}
			}
			return Optional.empty();
		}

		/** Tries to expand the given identifier only with the given namespace and type information. */
		private Optional<String> resolveUnqualifiedType(String identifier, String ownNamespace, String ownType) {
			// check if the identifier is inner class of the given type
			String innerType = toQualifiedName(ownType, identifier);
			if (typeLookupEnvironment.isKnownType(innerType)) {
				return Optional.of(innerType);
			}

			// identifier is a class or struct in the current namespace
			String type = toQualifiedName(ownNamespace, identifier);
			if (typeLookupEnvironment.isKnownType(type)) {
				return Optional.of(type);
			} else {
				// check if the identifier may be contained in one of the imported namespaces
				for (String importedNamespace : importedElements.extractFirstList()) {
					type = toQualifiedName(importedNamespace, identifier);
					if (typeLookupEnvironment.isKnownType(type)) {
						return Optional.of(type);
					}
				}
			}

			if (ownNamespace.indexOf('.') != -1) {
				return resolveUnqualifiedType(identifier, StringUtils.removeLastPart(ownNamespace, '.'), ownType);
			}

			return Optional.empty();
		}
	}

}
