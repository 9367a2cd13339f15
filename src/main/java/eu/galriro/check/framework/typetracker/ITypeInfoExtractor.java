package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Extracts the variables an entity declares: the parameters of a method, the
 * variables of a declaration statement or attribute, the variables declared in
 * the header of a compound statement (e.g. a for-each loop or catch).
 */
public interface ITypeInfoExtractor {

	/** Returns the variables declared by the entity (empty if it declares none). */
	List<TypedVariable> extract(ShallowEntity entity);
}
