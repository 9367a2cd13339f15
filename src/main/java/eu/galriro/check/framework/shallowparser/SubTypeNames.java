package eu.galriro.check.framework.shallowparser;

import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** The subtypes the shallow parsers give to common kinds of statements. */
public final class SubTypeNames {

	/** The subtypes of loops. */
	public static final List<String> LOOP_SUB_TYPE_NAMES = List.of("for", "foreach", "while", "do");

	/** The subtypes of conditional statements with a condition (not plain {@code else}). */
	public static final List<String> IF_CONDITION_SUB_TYPE_NAMES = List.of("if", "else if");

	/** Not instantiable. */
	private SubTypeNames() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
