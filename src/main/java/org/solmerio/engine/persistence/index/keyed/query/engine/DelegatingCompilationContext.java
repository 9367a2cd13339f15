/*
 * Forwards every compilation-context call unchanged to one wrapped context. Subclasses such as the
 * attribute-checking and attribute-collecting contexts override single methods, do their own work
 * and then call super, which lands here. Because each such wrapper takes any context as its
 * delegate, wrappers can be stacked. Offsets and sub-query computers are handed straight to the
 * delegate, so they end up in whatever state the innermost context keeps.
 */
package org.solmerio.engine.persistence.index.keyed.query.engine;

import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.tree.ICompilationContext;
import org.solmerio.engine.persistence.index.keyed.query.tree.ISubQueryComputer;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * {@link ICompilationContext} that delegates all calls to the given context.
 * 
 */
public class DelegatingCompilationContext<T> implements ICompilationContext<T> {

	/** {@link ICompilationContext} to delegate to. */
	private final ICompilationContext<T> delegate;

	/** Constructor. */
	protected DelegatingCompilationContext(ICompilationContext<T> delegate) {
		// A null delegate is rejected at construction, so the error does not appear later at the
		// first forwarded call.
		CCSMAssert.isNotNull(delegate, () -> String.format("Expected \"%s\" to be not null", "delegate"));
		this.delegate = delegate;
	}

	/** {@inheritDoc} */
	@Override
	public EKeyedObjectType getAttributeType(String key) throws QueryCompilationException {
		return delegate.getAttributeType(key);
	}

	/** {@inheritDoc} */
	@Override
	public Function<T, String> getAttributeAccessor(String key) throws QueryCompilationException {
		return delegate.getAttributeAccessor(key);
	}

	/** {@inheritDoc} */
	@Override
	public Predicate<T> getAttributeEqualsIgnoreCasePredicate(String key, String compareValue,
			boolean lenient) throws QueryCompilationException {
		// The lenient flag is passed through untouched; this wrapper never reads it.
		return delegate.getAttributeEqualsIgnoreCasePredicate(key, compareValue, lenient);
	}

	/** {@inheritDoc} */
	@Override
	public BinaryOperator<String> getIdResolver() {
		return delegate.getIdResolver();
	}

	/** {@inheritDoc} */
	@Override
	public Function<T, String> getIdAccessor() {
		return delegate.getIdAccessor();
	}

	/** {@inheritDoc} */
	@Override
	public void addPostChangeEvaluationOffset(long changeOffsetMillis) {
		// Nothing is kept in this wrapper, so read registered offsets from the innermost context.
		delegate.addPostChangeEvaluationOffset(changeOffsetMillis);
	}

	/** {@inheritDoc} */
	@Override
	public void addSubQueryComputer(ISubQueryComputer<T> subQueryComputer) {
		delegate.addSubQueryComputer(subQueryComputer);
	}

}
