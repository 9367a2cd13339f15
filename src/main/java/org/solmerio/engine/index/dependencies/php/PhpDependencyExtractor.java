package org.solmerio.engine.index.dependencies.php;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts dependency information from PHP files
 */
public class PhpDependencyExtractor extends DependencyExtractorBase {

	/**
	 * Meta-entity subtypes whose string literal names another file; these become file
	 * dependencies, not type dependencies.
	 */
	private static final Set<String> REQUIRE_SUBTYPES = new HashSet<>(
			Arrays.asList("require", "require_once", "include", "include_once"));

	/**
	 * An identifier right after one of these tokens is a member access, a declared class or
	 * function name or a static member, not a type reference, so it is skipped.
	 */
	private static final EnumSet<ETokenType> IGNORED_IDENTIFIER_PREDECESSORS = EnumSet.of(ETokenType.ARROW,
			ETokenType.CLASS, ETokenType.FUNCTION, ETokenType.DOUBLE_COLON);

	private final List<TypeDependencies> dependencies = new ArrayList<>();

	private FileIncludeLookup includeLookup;

	/** Constructor. */
	public PhpDependencyExtractor() {
		// Passes the backslash token type, which matches NAMESPACE_SEPARATOR.
		super(ETokenType.BACKSLASH);
	}

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo, ISolmeRioLogger logger) throws SolmeRioException {
		try {
			// Rebuilt from all content-index keys on every call, so require paths resolve against
			// the files currently indexed.
			includeLookup = new FileIncludeLookup(contentIndex.getAllKeys());
		} catch (StorageException e) {
			throw new SolmeRioException(e);
		}

		DependencyExtractingPhpShallowEntityVisitor visitor = new DependencyExtractingPhpShallowEntityVisitor();
		// Type entities add their own entries to dependencies during traversal, while file-level
		// references collect in the visitor's global map.
		ShallowEntity.traverse(tokenElementInfo.getRawShallowEntities(), visitor);

		ListMap<String, ElementLocation> globalDependencies = visitor.getGlobalDependencies();
		// The file-level entry, keyed by the file's uniform path, is added only when something
		// outside types was referenced.
		if (!globalDependencies.getKeys().isEmpty()) {
			dependencies.add(new TypeDependencies(tokenElementInfo.getUniformPath(), globalDependencies));
		}

		return dependencies;
	}

	/**
	 * Visitor which collects dependencies.
	 */
	private class DependencyExtractingPhpShallowEntityVisitor extends PhpShallowEntityVisitorBase {

		/** Names of the entities which are used in use-statements */
		private final List<String> usedEntities = new ArrayList<>();

		/** The dependencies outside of classes (global dependencies) */
		private final ListMap<String, ElementLocation> globalDependencies = new ListMap<>();

		@Override
		public boolean visit(ShallowEntity entity) {

			switch (entity.getType()) {
			case META:
				if (isUseStatement(entity)) {
					handleUseStatement(entity);
				} else if (isRequireStatement(entity)) {
					handleRequireStatement(entity);
				}
				// Returning false stops descent: use and require statements are handled here, and
				// other meta entities are ignored.
				return false;
			case METHOD:
				// Top-level functions belong to no type, so their references count as global
				// dependencies of the file.
				handleTokens(entity.includedTokens());
				globalDependencies.addAll(collectDependencies());
				return false;
			case TYPE:
				handleTokens(entity.includedTokens());

				// The type name is qualified with the current namespace so self-references can be
				// removed and a class never depends on itself.
				String qualifiedTypeName = getQualifiedName(entity.getName());
				ListMap<String, ElementLocation> typeDependencies = collectDependencies();
				typeDependencies.removeCollection(qualifiedTypeName);
				dependencies.add(new TypeDependencies(qualifiedTypeName, typeDependencies));
				return false;
			case STATEMENT:
				handleTokens(entity.includedTokens());
				globalDependencies.addAll(collectDependencies());
				return false;
			default:
				// Other entities, such as namespace modules, go to the base visitor so the
				// namespace stack is updated and children are visited.
				return super.visit(entity);
			}
		}

		/** Collects the dependencies of the currently scanned file */
		private ListMap<String, ElementLocation> collectDependencies() {
			ListMap<String, ElementLocation> typeDependencies = new ListMap<>();
			for (int i = 0; i < identifiers.size(); ++i) {
				String identifier = identifiers.getFirst(i);
				TextRegionLocation location = identifiers.getSecond(i);

				// Identifiers that resolve to no known type are dropped.
				String resolvedType = resolveType(identifier, getCurrentNamespace());
				if (resolvedType != null) {
					typeDependencies.add(resolvedType, location);
				}
			}

			// Cleared so the next entity starts with an empty identifier buffer.
			identifiers.clear();

			return typeDependencies;
		}

		/** Returns all dependencies which are not class-dependencies */
		public ListMap<String, ElementLocation> getGlobalDependencies() {
			return globalDependencies;
		}

		/** Evaluates a use-statement */
		private void handleUseStatement(ShallowEntity useStatement) {
			StringBuilder usedEntity = new StringBuilder();

			List<IToken> tokens = useStatement.includedTokens();
			for (IToken token : tokens) {
				// Only identifier and backslash tokens are kept, so "use Foo\Bar;" yields
				// "Foo\Bar".
				if (token.getType() != ETokenType.IDENTIFIER && token.getType() != ETokenType.BACKSLASH) {
					continue;
				}

				usedEntity.append(token.getText());
			}

			usedEntities.add(usedEntity.toString());
		}

		/** Evaluates a require-statement */
		private void handleRequireStatement(ShallowEntity requireStatement) {
			StringBuilder usedEntity = new StringBuilder();

			List<IToken> tokens = requireStatement.includedTokens();
			for (IToken token : tokens) {
				if (token.getType() != ETokenType.STRING_LITERAL) {
					continue;
				}

				String text = token.getText();
				// Strips the enclosing quote characters; e.g. 'lib/a.php' becomes lib/a.php.
				String requiredFile = text.substring(1, text.length() - 1);

				String resolvedFile = includeLookup.heuristicallyResolveInclude(uniformPath, requiredFile);
				// Includes that cannot be resolved to an indexed file are dropped without notice.
				if (resolvedFile != null) {
					globalDependencies.add(resolvedFile, createLocation(uniformPath, token));
				}
			}

			usedEntities.add(usedEntity.toString());
		}

		/** Returns true iff the given entity is a use-statement */
		private boolean isUseStatement(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.META && entity.getSubtype().equals("use");
		}

		/** Returns true iff the given entity is a require-statement */
		private boolean isRequireStatement(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.META && REQUIRE_SUBTYPES.contains(entity.getSubtype());
		}

		/** Searches for identifier tokens. */
		private void handleTokens(Collection<IToken> tokens) {
			for (IToken token : tokens) {
				switch (token.getType()) {
				case IDENTIFIER:
					if (!shouldIgnoreIdentifier(token)) {
						handleIdentifier(token);
					}
					break;

				case BACKSLASH:
					// A backslash belongs to a qualified name, so it extends the current
					// identifier instead of ending it.
					currentIdentifierTokens.add(token);
					break;
				default:
					// Any other token ends a pending qualified name, which is then recorded with
					// its location.
					if (!currentIdentifierTokens.isEmpty()) {
						addCurrentIdentifier(uniformPath);
						currentIdentifierTokens.clear();
					}
					break;
				}

				// Recorded after each token so shouldIgnoreIdentifier can check the preceding
				// token.
				previousTokenType = token.getType();
			}
		}

		/** Returns true if the given identifier does not need to be tracked */
		private boolean shouldIgnoreIdentifier(IToken identifier) {
			return isVariable(identifier) || IGNORED_IDENTIFIER_PREDECESSORS.contains(previousTokenType);
		}

		/** Returns true if the given identifier is a variable */
		private boolean isVariable(IToken token) {
			// PHP variables begin with $ and never name a type.
			return token.getText().startsWith("$");
		}

		/**
		 * Resolves the given identifier to a known type name. Uses the
		 * namespace-information from this type
		 * 
		 * @param identifier     The identifier to resolve
		 * @param ownNamespace   The own namespace of referencing type
		 * @return the known type name or null
		 */
		private String resolveType(String identifier, String ownNamespace) {

			// A leading backslash marks a fully qualified name; e.g. \Foo\Bar is looked up only as
			// Foo\Bar, with no namespace or use-statement fallback.
			if (identifier.startsWith(PhpDependencyAnalysisUtils.NAMESPACE_SEPARATOR)) {
				identifier = identifier.substring(1);

				if (typeLookupEnvironment.isKnownType(identifier)) {
					return typeLookupEnvironment.lookupType(identifier).getName();
				}
				return null;
			}

			// A name containing a backslash is first tried as written; if unknown, it still falls
			// back to the namespace and use-statement lookup.
			boolean qualifiedIdentifier = identifier.indexOf(PhpDependencyAnalysisUtils.NAMESPACE_SEPARATOR) != -1;
			if (qualifiedIdentifier && typeLookupEnvironment.isKnownType(identifier)) {
				return typeLookupEnvironment.lookupType(identifier).getName();
			}

			String type = resolveUnqualifiedType(identifier, ownNamespace);
			if (type != null) {
				return type;
			}

			return null;
		}

		/**
		 * Resolves an unqualified PHP type to a known type name. This considers the
		 * possibly defined namespace of the current type context and all the used
		 * entities, which have been declared with {@code use} statements in the current
		 * file.
		 * 
		 * @param identifier   The identifier of the type to resolve
		 * @param ownNamespace The namespace of the function/class context of the type
		 *                     or empty if it's in the global scope
		 * @return null if the type cannot be found in the {@code typeLookupEnvironment},
		 *         otherwise the known type name
		 * 
		 */
		private String resolveUnqualifiedType(String identifier, String ownNamespace) {

			// try to resolve type by using the current namespace
			if (!StringUtils.isEmpty(ownNamespace)) {

				// build fully qualified name information
				String type = PhpDependencyAnalysisUtils.toQualifiedName(ownNamespace, identifier);

				// The current namespace is tried first, so a class there wins over an imported one
				// with the same short name.
				if (typeLookupEnvironment.isKnownType(type)) {
					return typeLookupEnvironment.lookupType(type).getName();
				}
			}

			// try to resolve type by using use-statements
			for (String usedEntity : usedEntities) {
				// check if entity ends with the type name and a namespace separator
				if (usedEntity.endsWith(PhpDependencyAnalysisUtils.NAMESPACE_SEPARATOR + identifier)
						&& typeLookupEnvironment.isKnownType(usedEntity)) {
					// Use statements are checked in declaration order and the first match wins;
					// e.g. after "use A\B", identifier B resolves to A\B.
					return typeLookupEnvironment.lookupType(usedEntity).getName();
				}

				// also check whether the type can be found in the namespace (e.g., if an
				// 'alias'
				// is used), which is declared using use statements
				String type = PhpDependencyAnalysisUtils.toQualifiedName(usedEntity, identifier);

				// Treats the used entity as a namespace prefix; e.g. after "use A", identifier B\C
				// is tried as A\B\C.
				if (typeLookupEnvironment.isKnownType(type)) {
					return typeLookupEnvironment.lookupType(type).getName();
				}
			}

			return null;
		}
	}

}
