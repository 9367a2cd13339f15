package org.solmerio.engine.index.shared.stacktrace.visitor;

import org.solmerio.engine.index.shared.stacktrace.component.ExceptionRepresentation;
import org.solmerio.engine.index.shared.stacktrace.component.StackFrame;
import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;

/** Provides an interface for the visitor pattern to be used on the {@link Stacktrace} model. */
public interface IStacktraceVisitor {

	/** Visits a {@link Stacktrace} object. */
	void visit(Stacktrace stacktrace);

	/** Visits a {@link StackFrame} object. */
	void visit(StackFrame stackFrame);

	/** Visits a {@link ExceptionRepresentation} object. */
	void visit(ExceptionRepresentation exceptionRepresentation);
}
