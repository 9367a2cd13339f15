package eu.galriro.check.framework.shallowparser.framework;

/** Visitor for the traversal of a tree of shallow entities (see {@link ShallowEntity#traverse}). */
public interface IShallowEntityVisitor {

	/** Visits the entity before its children; returns whether its children are visited. */
	boolean visit(ShallowEntity entity);

	/** Called after the entity and its children were visited. Does nothing by default. */
	default void endVisit(ShallowEntity entity) {
		// nothing to do by default
	}
}
