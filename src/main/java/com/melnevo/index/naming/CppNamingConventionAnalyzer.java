package com.melnevo.index.naming;

import org.solmerio.engine.index.shared.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.cpp.CppCheckUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link NamingConventionAnalyzer} for the C++ language to check for
 * naming conventions.
 */
public class CppNamingConventionAnalyzer extends CppAndCNamingConventionAnalyzerBase {

	/** Constructor */
	public CppNamingConventionAnalyzer() {
		super(ELanguage.CPP);
	}

	/**
	 * Checks type names, except for anonymous types and known template
	 * specializations.
	 */
	@Override
	protected void checkType(TokenElementInfo element, ShallowEntity entity) {
		// anonymous structs/unions and specializations that follow a certain pattern
		// are ignored, i.e. an upper case name for such a type is ok
		if ("<anonymous>".equals(entity.getName()) || isKnownTemplateSpecialization(entity)) {
			return;
		}

		super.checkType(element, entity);
	}

	/**
	 * Checks if the given classish entity is a known template specialization by searching the surrounding namespaces
	 * for a match.
	 */
	private static boolean isKnownTemplateSpecialization(ShallowEntity typeEntity) {
		ShallowEntity previousEntity = ShallowEntityTraversalUtils.getPreviousEntity(typeEntity);

		// an existing previous entity must be a META entity of sub-type 'template'
		if (previousEntity != null
				&& (previousEntity.getType() != EShallowEntityType.META
				|| !previousEntity.getSubtype().equals("template"))) {
			return false;
		}

		String namespace = extractNamespaceFromTypeEntity(typeEntity);

		// Unknown namespaces yield an empty set, so the answer is then false.
		Set<String> allowedSpecializations = CppCheckUtils.ALLOWED_SPECIALIZATIONS_BY_NAMESPACE.getOrDefault(namespace,
				CollectionUtils.emptySet());

		return allowedSpecializations.contains(typeEntity.getName());
	}

	/**
	 * Returns the namespace that is relevant for the given classish entity.
	 * <p>
	 * For example if the given entity represents the statement {@code template<> struct std::pair<T, U>} then the
	 * relevant namespace is the first component of the {@code std::pair<T, U>} which is the namespace {@code std}.
	 */
	private static String extractNamespaceFromTypeEntity(ShallowEntity typeEntity) {
		String parentNamespace = findNamespacesInParentEntities(typeEntity);
		String entityNamespace = findNamespacesInEntity(typeEntity);

		// Joins both parts without a stray separator when either is empty; for parent "std" and
		// name part "" the result is "std".
		if (parentNamespace.isEmpty()) {
			return entityNamespace;
		}

		if (entityNamespace.isEmpty()) {
			return parentNamespace;
		}

		return parentNamespace + "::" + entityNamespace;
	}

	/**
	 * Returns all namespaces in the parent entity of the given entity.
	 *
	 * @param entity the entity for whose parents the namespaces should be found
	 * @return a string representing the namespaces in the right order, separated by '::'
	 */
	private static String findNamespacesInParentEntities(ShallowEntity entity) {
		List<String> namespaces = new ArrayList<>();

		// Stops at the first parent that is not a namespace, so only directly enclosing namespaces
		// count; addFirst keeps outermost first.
		for (ShallowEntity currentEntity = entity.getParent();
				currentEntity != null && currentEntity.getSubtype().equals("namespace");
				currentEntity = currentEntity.getParent()) {
			namespaces.addFirst(currentEntity.getName());
		}

		return StringUtils.concat(namespaces, "::");
	}

	/**
	 * Returns all namespaces in the entity that are part of the name of the entity itself. The name of the given entity
	 * is expected to contain a namespace prefix.
	 * <p>
	 * For example if the given entity represents the statement {@code template<> struct Class<T, U>::Child::InnerChild}
	 * then the result would be {@code Class::Child}
	 *
	 * @param entity the entity for which the namespaces in its name should be found
	 * @return a string representing the namespaces in the right order, separated by '::'
	 */
	private static String findNamespacesInEntity(ShallowEntity entity) {
		List<String> namespaces = new ArrayList<>();
		List<IToken> entityTokens = entity.ownStartTokens();

		// Starts on the token just before the last occurrence of the entity name; if no token
		// matches, the index is negative and the loop does not run.
		int currentIndex = TokenStreamUtils.lastTokenMatchingIndexPredicate(entityTokens, 0,
				(index, tokens) -> tokens.get(index).getText().equals(entity.getName())) - 1;

		// move backward two tokens each iteration, so if there is a "::", there are names before
		// for example for "Class::Child::InnerChild", this loop would start before "InnerChild",
		// add "Child" in the first iteration and "Class" in the last one
		while (currentIndex >= 0
				&& entityTokens.get(currentIndex).getType() == ETokenType.SCOPE // it has to be "::" here
				&& (currentIndex - 1) >= 0) {
			currentIndex--;
			// A non-identifier before "::", as in "Class<T, U>::Child", ends the scan, keeping
			// only the names already collected.
			if (entityTokens.get(currentIndex).getType() != ETokenType.IDENTIFIER) {
				break;
			}
			namespaces.addFirst(entityTokens.get(currentIndex).getText());
			currentIndex--;
		}

		return StringUtils.concat(namespaces, "::");
	}
}
