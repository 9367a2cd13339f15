package org.solmerio.engine.index.dependencies.cs;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.solmerio.lib.commons.string.StringUtils;

/** Base visitor for traversing type-declarations in CS. */
public abstract class CsTypeVisitorBase implements IShallowEntityVisitor {

	/** Sub-types which need to be analyzed. */
	protected static final Set<String> TYPE_SUBTYPES = asLowercaseText(
			ETokenType.CLASS, ETokenType.ENUM, ETokenType.INTERFACE,
			ETokenType.STRUCT, ETokenType.DELEGATE);

	/** Sub-types of namespace, class, enum, interface, struct and delegate. */
	private static final Set<String> SCOPE_SUBTYPES = asLowercaseText(
			ETokenType.NAMESPACE, ETokenType.CLASS, ETokenType.ENUM,
			ETokenType.INTERFACE, ETokenType.STRUCT, ETokenType.DELEGATE);

	/**
	 * Stack for storing the scopes while traversing the shallow-parsed tree.
	 */
	private final Stack<String> currentScope = new Stack<>();

	/** Whether to include delegates during traversal. */
	private final boolean includeDelegates;

	/** Creates instance.. */
	protected CsTypeVisitorBase(boolean includeDelegates) {
		this.includeDelegates = includeDelegates;
	}

	/** {@inheritDoc} */
	@Override
	public boolean visit(ShallowEntity entity) {
		// Subtypes are compared in lowercase, the same form used in TYPE_SUBTYPES and
		// SCOPE_SUBTYPES.
		String subtype = entity.getSubtype().toLowerCase();
		switch (entity.getType()) {
		case MODULE:
			// Only namespace modules open a scope. endVisit pops for the same subtype, which keeps
			// the stack balanced.
			if (subtype.equals(ETokenType.NAMESPACE.name().toLowerCase())) {
				appendNamespacePart(entity.getName());
			}
			break;
		case TYPE:
		case METHOD:
			// Delegates are METHOD entities with subtype "delegate". This condition must stay
			// identical to the one in endVisit, or push and pop fall out of step.
			if ((includeDelegates || !isDelegate(entity))
					&& TYPE_SUBTYPES.contains(subtype)) {
				// visitType runs before the type's own name is pushed, so getCurrentNamespace
				// there yields the enclosing scope only, e.g. "A.B" for class C in namespace A.B.
				visitType(entity);
				appendNamespacePart(entity.getName());
			}
			break;
		default:
			// ignore
		}
		// Returning true lets nested namespaces and types be visited.
		return true;
	}

	/** Returns true if the entity is a delegate, false otherwise. */
	private static boolean isDelegate(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.METHOD
				&& entity.getSubtype().toLowerCase()
						.equals(ETokenType.DELEGATE.name().toLowerCase());
	}

	/**
	 * Returns the currently entered namespace. The method only returns valid
	 * content after a type has been entered (i.e., in
	 * {@link #visitType(ShallowEntity)}).
	 */
	protected String getCurrentNamespace() {
		// A stack of [A, B, C] gives "A.B.C".
		return StringUtils.concat(currentScope, ".");
	}

	/** Hook to visit a type */
	protected abstract void visitType(ShallowEntity entity);

	/** Appends a namespace part. */
	private void appendNamespacePart(String identifier) {
		currentScope.push(identifier);
	}

	/** Converts the namespace and name to a fully qualifie name. */
	protected static String toQualifiedName(String namespace, String name) {
		// Top-level names get no leading dot: ("", "C") gives "C", and ("A.B", "C") gives "A.B.C".
		if (StringUtils.isEmpty(namespace)) {
			return name;
		}
		return namespace + "." + name;
	}

	/** Converts the provided token types to lowercase and returns it. */
	private static Set<String> asLowercaseText(ETokenType... keywords) {
		Set<String> result = new HashSet<>();
		for (ETokenType keyword : keywords) {
			// Enum constant names are lowercased to match the lowercased entity subtypes.
			result.add(keyword.name().toLowerCase());
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void endVisit(ShallowEntity entity) {
		switch (entity.getType()) {
		case MODULE:
		case TYPE:
		case METHOD:
			// Pops only what visit pushed. A delegate that was skipped on entry must not pop its
			// parent's scope.
			if ((includeDelegates || !isDelegate(entity))
					&& SCOPE_SUBTYPES.contains(entity.getSubtype().toLowerCase())) {
				currentScope.pop();
			}
			break;
		default:
			// ignore
		}
	}

}
