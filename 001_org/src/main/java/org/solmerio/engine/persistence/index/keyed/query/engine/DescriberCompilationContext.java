package org.solmerio.engine.persistence.index.keyed.query.engine;

import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;

/**
 * A {@link CompilationContext} that is backed by an
 * {@link IKeyedObjectDescriber}.
 *
 * @param <T>
 *            the type of the described objects
 */
public class DescriberCompilationContext<T>
		extends CompilationContextBase<T> {

	/** The backing describer. */
	private final IKeyedObjectDescriber<T> describer;

	/** Constructor. */
	public DescriberCompilationContext(IKeyedObjectDescriber<T> describer) {
		this.describer = describer;
	}

	/** {@inheritDoc} */
	@Override
	public EKeyedObjectType getAttributeType(String attribute) {
		return describer.getType(attribute);
	}

	/** {@inheritDoc} */
	@Override
	public Function<T, String> getAttributeAccessor(String attribute, String comparisonValue) {
		// comparisonValue is ignored here. It exists so subclasses can record it, as the
		// attribute-collecting context does.
		return describer.getValueAccessor(attribute);
	}

	/** {@inheritDoc} */
	@Override
	public Function<T, String> getIdAccessor() {
		// The describer is asked anew for each object. No ids are cached.
		return object -> describer.getId(object);
	}
}
