/*
 * Base for options whose value is an ordered list of key/value pairs written as "a->1, b->2".
 * parseValue splits that text into a PairList with string keys and seconds converted by the
 * subclass's parseSecond, and retrieveValueAsString writes a stored PairList back in the same
 * form.
 */
package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Descriptor for double mapping based configuration properties.
 *
 * @param <T>
 *            generic type of second value in the pair list.
 */
public abstract class PairListOptionDescriptorBase<T> extends
		ConfigOptionDescriptorBase {

	/** Constant for the delimiting part of the string. */
	private static final String PART_SEPARATOR = "->";

	/** Constructor. */
	protected PairListOptionDescriptorBase(ConfigExposed annotation, Field field,
			Class<T> genericType) {
		super(annotation, field, genericType.getSimpleName());
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue)
			throws ProjectConfigurationException {
		PairList<String, T> result = new PairList<>();
		// An empty option yields an empty list rather than an error.
		if(!StringUtils.isEmpty(optionValue)) {
			for (String part : optionValue.split(",")) {
				if (!part.contains(PART_SEPARATOR)) {
					throw new ProjectConfigurationException(
							"Malformed pair list! Missing '" + PART_SEPARATOR + "' in "
									+ part + ".");
				}
				// The limit of 2 splits only at the first "->", so "a->b->c" gives key "a" and
				// value "b->c".
				String[] keyValue = part.split(PART_SEPARATOR, 2);
				// Both sides are trimmed before conversion, so " a -> 1" becomes key "a" with
				// parseSecond("1"); a comma inside a value would split it into separate pairs.
				result.add(keyValue[0].trim(), parseSecond(keyValue[1].trim()));
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String retrieveValueAsString() {
		StringBuilder builder = new StringBuilder();
		Object value = retrieveValue();
		// A stored value that is not a PairList produces an empty string.
		if (value instanceof PairList) {
			PairList<?, ?> pairList = (PairList<?, ?>) value;
			for (int i = 0; i < pairList.size(); i++) {
				// The ", " separator goes before every pair but the first; since parsing trims,
				// "a->1, b->2" reads back as the same pairs.
				if (builder.length() > 0) {
					builder.append(", ");
				}
				builder.append(pairList.getFirst(i)).append(PART_SEPARATOR)
						.append(pairList.getSecond(i));

			}
		}
		return builder.toString();
	}

	/** Converts a String value to T. */
	protected abstract T parseSecond(String value) throws ProjectConfigurationException;

}
