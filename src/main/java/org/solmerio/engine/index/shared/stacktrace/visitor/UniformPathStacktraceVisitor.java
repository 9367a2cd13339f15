/*
 * Fills in uniform paths on the stack frames of a parsed stacktrace by walking from the stacktrace
 * to each exception and from each exception to its frames. The initial exception is walked first,
 * then every cause in list order. Each frame is resolved through one resolver that is built from
 * the lookup index in the constructor. Frames the resolver cannot map are left untouched, so they
 * keep whatever uniform path they already held.
 */
package org.solmerio.engine.index.shared.stacktrace.visitor;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.stacktrace.component.ExceptionRepresentation;
import org.solmerio.engine.index.shared.stacktrace.component.StackFrame;
import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.stacktrace.resolver.UniformPathResolver;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Adds the {@link UniformPath} to the given {@link StackFrame}s. If the uniform
 * path cannot be resolved, the field is left as NULL.
 */
public class UniformPathStacktraceVisitor implements IStacktraceVisitor {

	/**
	 * Created once per visitor and reused for every frame of every stacktrace it visits.
	 */
	private final UniformPathResolver uniformPathResolver;

	/** Constructor. */
	public UniformPathStacktraceVisitor(PathLookupIndex pathLookupIndex) {
		this.uniformPathResolver = new UniformPathResolver(pathLookupIndex);
	}

	@Override
	public void visit(Stacktrace stacktrace) {
		visit(stacktrace.getInitialException());
		for (ExceptionRepresentation causeException : stacktrace.getCauseExceptions()) {
			visit(causeException);
		}
	}

	@Override
	public void visit(StackFrame stackFrame) {
		// Only a present result is written, stored as the string form of the UniformPath.
		uniformPathResolver.resolveFileName(stackFrame).ifPresent(uniformPath -> {
			stackFrame.setUniformPath(uniformPath.toString());
		});
	}

	@Override
	public void visit(ExceptionRepresentation exceptionRepresentation) {
		for (StackFrame stackFrame : exceptionRepresentation.getStackFrames()) {
			visit(stackFrame);
		}
	}
}
