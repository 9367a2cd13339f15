package org.solmerio.engine.persistence.index.keyed.query.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.tree.ICompilationContext;
import org.solmerio.engine.persistence.index.keyed.query.tree.ISubQueryComputer;

/**
 * Abstract base class for {@link ICompilationContext} implementations.
 *
 */
public abstract class CompilationContextBase<T> implements ICompilationContext<T> {

	/** All offsets in milliseconds after which post-evaluation is required. */
	private final Set<Long> postChangeEvaluationOffsets = new HashSet<>();

	/** All registered {@link ISubQueryComputer}s. */
	private final List<ISubQueryComputer<T>> subQueryComputers = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public void addPostChangeEvaluationOffset(long changeOffsetMillis) {
		// Repeated offsets are kept once because the backing collection is a set.
		postChangeEvaluationOffsets.add(changeOffsetMillis);
	}

	/** {@inheritDoc} */
	@Override
	public void addSubQueryComputer(ISubQueryComputer<T> subQueryComputer) {
		subQueryComputers.add(subQueryComputer);
	}

	/** Returns all offsets in millis at which post evaluations are required. */
	public Set<Long> getPostChangeEvaluationOffsets() {
		// Returns the live set, so callers see later additions and can change it; duplicate
		// offsets collapse into one entry.
		return postChangeEvaluationOffsets;
	}

	/** Returns all {@link ISubQueryComputer} registered for this query. */
	public List<ISubQueryComputer<T>> getSubQueryComputers() {
		// Returns the live list in registration order; the same computer registered twice appears
		// twice.
		return subQueryComputers;
	}

}
