package eu.galriro.check.framework.util.cpp;

import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility constants for checks on C++ code. */
public final class CppCheckUtils {

	/**
	 * The class templates that user code may specialize for its own types, by namespace. Their names follow the
	 * naming of the library that declares them, not that of the project, so checks on type names leave their
	 * specializations (e.g. {@code template<> struct std::hash<Foo>}) out.
	 */
	public static final Map<String, Set<String>> ALLOWED_SPECIALIZATIONS_BY_NAMESPACE = Map.of("std",
			Set.of("hash", "less", "greater", "equal_to", "tuple_size", "tuple_element", "numeric_limits",
					"iterator_traits", "char_traits", "formatter", "default_delete", "common_type",
					"is_error_code_enum", "is_error_condition_enum", "variant_size", "variant_alternative",
					"pointer_traits", "uses_allocator", "coroutine_traits"));

	/** Not instantiable. */
	private CppCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
