/*
 * Answers attribute, id and comparison requests by adapting methods of an IKeyedObjectDescriber
 * into functional types. Offset and sub-query bookkeeping is inherited from
 * CompilationContextBase, so this class usually sits at the bottom of a chain of delegating
 * contexts.
 */
package org.solmerio.engine.persistence.index.keyed.query.engine;

import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.query.tree.IAttributeOperand;

/**
 * {@link ICompilationContext}, wraps a given {@link IKeyedObjectDescriber} offering all its
 * functionalities.
 * 
 */
public class DescriberCompilationContext<T> extends CompilationContextBase<T> {

	/** The {@link IKeyedObjectDescriber} to use to resolve querys. */
	private final IKeyedObjectDescriber<T> describer;

	/**
	 * Constructor.
	 */
	public DescriberCompilationContext(IKeyedObjectDescriber<T> describer) {
		this.describer = describer;
	}

	/** {@inheritDoc} */
	@Override
	public EKeyedObjectType getAttributeType(String key) {
		return describer.getType(key);
	}

	/** {@inheritDoc} */
	@Override
	public Predicate<T> getAttributeEqualsIgnoreCasePredicate(String key, String compareValue,
			boolean lenient) {
		// Extracts the attribute's string with the describer's accessor, then tests it with the
		// comparer built for compareValue and lenient; the final ::apply turns the resulting
		// Function<T, Boolean> into a Predicate<T>.
		return describer.getValueAccessor(key).andThen(
				IAttributeOperand.stringComparer(compareValue, lenient)::test)::apply;
	}

	/** {@inheritDoc} */
	@Override
	public Function<T, String> getAttributeAccessor(String key) {
		return describer.getValueAccessor(key);
	}

	/** {@inheritDoc} */
	@Override
	public BinaryOperator<String> getIdResolver() {
		// Adapts the describer's two-argument ensureIsAbsoluteId to a BinaryOperator through a
		// method reference.
		return describer::ensureIsAbsoluteId;
	}

	/** {@inheritDoc} */
	@Override
	public Function<T, String> getIdAccessor() {
		return describer::getId;
	}

}
