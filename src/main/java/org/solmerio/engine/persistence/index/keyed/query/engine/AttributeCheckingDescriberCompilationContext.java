package org.solmerio.engine.persistence.index.keyed.query.engine;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.tree.ICompilationContext;

/**
 * {@link ICompilationContext} used for validation of queries involving attributes that do not
 * exist in the corresponding {@link IKeyedObjectDescriber}.
 * 
 */
public class AttributeCheckingDescriberCompilationContext<T>extends DelegatingCompilationContext<T> {

	/** Attributes that are known to exist for the corresponding describer. */
	private final Set<String> knownAttributes;

	/** Constructor. */
	public AttributeCheckingDescriberCompilationContext(ICompilationContext<T> delegate,
			Collection<String> knownAttributes) {
		super(delegate);
		// Copying into a HashSet detaches the check from later changes to the caller's collection
		// and gives constant-time lookups; a null collection fails here at construction.
		this.knownAttributes = new HashSet<>(knownAttributes);
	}

	/** {@inheritDoc} */
	@Override
	public EKeyedObjectType getAttributeType(String key) throws QueryCompilationException {
		// Validation runs before delegating, so an unknown key raises the compilation error
		// instead of reaching the delegate.
		checkAttributeExists(key);
		return super.getAttributeType(key);
	}

	/** {@inheritDoc} */
	@Override
	public Function<T, String> getAttributeAccessor(String key) throws QueryCompilationException {
		checkAttributeExists(key);
		return super.getAttributeAccessor(key);
	}

	/** {@inheritDoc} */
	@Override
	public Predicate<T> getAttributeEqualsIgnoreCasePredicate(String key, String compareValue,
			boolean lenient) throws QueryCompilationException {
		checkAttributeExists(key);
		return super.getAttributeEqualsIgnoreCasePredicate(key, compareValue, lenient);
	}

	/**
	 * Checks that the given attribute exists in this index.
	 */
	private void checkAttributeExists(String attribute) throws QueryCompilationException {
		// Membership is exact and case-sensitive, so an attribute spelled with different case is
		// rejected even if the describer would accept it.
		if (!knownAttributes.contains(attribute)) {
			throw new QueryCompilationException("Attribute '%s' does not exist!".formatted(attribute),
					attribute);
		}
	}

}
