package org.solmerio.engine.index.dependencies.php;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Stack;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides a visitor for shallow entities, which collects the current namespace.
 */
public abstract class PhpShallowEntityVisitorBase implements IShallowEntityVisitor {

	/** The stack containing the current namespace */
	private final Stack<String> namespace = new Stack<>();

	@Override
	public boolean visit(ShallowEntity entity) {
		// Each namespace module pushes its name onto the stack.
		if (entity.getType() == EShallowEntityType.MODULE) {
			namespace.push(entity.getName());
		}
		return true;
	}

	@Override
	public void endVisit(ShallowEntity entity) {
		// Leaving a namespace module removes its name from the stack.
		if (entity.getType() == EShallowEntityType.MODULE) {
			namespace.pop();
		}
	}

	/** Returns the fully qualified name of the class with the given name */
	protected String getQualifiedName(String name) {
		return PhpDependencyAnalysisUtils.toQualifiedName(getCurrentNamespace(), name);
	}

	/** Returns the current namespace of the parser */
	protected String getCurrentNamespace() {
		// Joins the stacked names with backslashes; e.g. the stack [A, B] gives A\B.
		return StringUtils.concat(namespace, PhpDependencyAnalysisUtils.NAMESPACE_SEPARATOR);
	}

}
