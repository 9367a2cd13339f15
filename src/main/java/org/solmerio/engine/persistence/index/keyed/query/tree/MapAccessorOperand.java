/*
 * Selects the values of a map-typed attribute whose keys match any of the argument regexes and
 * returns them as a list. getType maps a STRING_MAP attribute to STRING_LIST and a NUMBER_MAP
 * attribute to NUMBER_LIST, and rejects any other type. getValueAccessor resolves the accessor,
 * the type and the pattern once, at compile time. Each evaluation then splits the serialized map,
 * filters its keys and converts the matched values.
 */
package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Similar to a function, takes the name of a key or value map, and a list of arguments in parentheses, as in
 * <code>metrics(Violations.*)</code>.
 */
public class MapAccessorOperand implements IAttributeOperand {

	private final String mapAttributeName;
	private final List<String> arguments;

	/** Creates a new map accessor with the given arguments. */
	public MapAccessorOperand(String mapAttributeName, List<String> arguments) {
		this.mapAttributeName = mapAttributeName;
		this.arguments = arguments;
	}

	@Override
	public <T> Function<T, Object> getValueAccessor(ICompilationContext<T> compilationContext)
			throws QueryCompilationException {
		Function<T, String> accessor = compilationContext.getAttributeAccessor(mapAttributeName);
		EKeyedObjectType targetType = getType(compilationContext);
		// Built here, outside the lambda, so an invalid regex fails when the query is compiled
		// rather than on each object.
		Pattern pattern = buildPatternFromArguments();

		return t -> {
			String serializedMap = accessor.apply(t);
			// Entries are comma-separated and split at the first "=" only, so "a=1,b=x=y" yields
			// keys a and b with values "1" and "x=y".
			List<String> mapEntries = StringUtils.splitToList(serializedMap, ",");
			return mapEntries.stream().map(e -> e.split("=", 2)).filter(s -> pattern.matcher(s[0]).matches())
					.map(s -> convertToTargetType(s[1], targetType)).collect(Collectors.toList());
		};
	}

	@Override
	public <T> Predicate<T> getValueEqualsIgnoreCasePredicate(ICompilationContext<T> compilationContext,
			Object comparisonValue, boolean lenient) throws QueryCompilationException {
		Function<T, Object> valueAccessor = getValueAccessor(compilationContext);
		// Equality compares the whole collected list with the comparison value, not its individual
		// elements.
		return t -> valueAccessor.andThen(comparisonValue::equals).apply(t);
	}

	private static Object convertToTargetType(String stringValue, EKeyedObjectType targetType) {
		if (targetType == EKeyedObjectType.NUMBER_LIST) {
			// A non-numeric value in a number map throws NumberFormatException during evaluation,
			// not during compilation.
			return Long.parseLong(stringValue);
		}

		return stringValue;
	}

	private Pattern buildPatternFromArguments() throws QueryCompilationException {
		if (arguments.isEmpty()) {
			// With no arguments, every key matches.
			return Pattern.compile(".*");
		}

		// Arguments ["A.*", "B"] become "(A.*)|(B)", and matches() requires the entire key to fit
		// one of them.
		String regex = "(" + String.join(")|(", arguments) + ")";
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			// The first argument is reported as the location of the error.
			throw new QueryCompilationException("Invalid regex " + regex + ": " + e.getMessage(), arguments.get(0));
		}
	}

	@Override
	public <T> EKeyedObjectType getType(ICompilationContext<T> compilationContext) throws QueryCompilationException {
		EKeyedObjectType attributeType = compilationContext.getAttributeType(mapAttributeName);
		if (attributeType == EKeyedObjectType.STRING_MAP) {
			return EKeyedObjectType.STRING_LIST;
		}

		if (attributeType == EKeyedObjectType.NUMBER_MAP) {
			return EKeyedObjectType.NUMBER_LIST;
		}

		// Reached for every attribute type other than the two map types.
		throw new QueryCompilationException(
				"Tried to call function signature on " + mapAttributeName + " for non-map type: " + attributeType,
				mapAttributeName);
	}

	@Override
	public String toString() {
		return mapAttributeName + "(" + String.join(",", arguments) + ")";
	}
}
