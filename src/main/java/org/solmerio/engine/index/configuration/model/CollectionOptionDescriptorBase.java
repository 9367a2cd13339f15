package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for descriptors for collections. */
public abstract class CollectionOptionDescriptorBase<T extends Collection<String>>
		extends ConfigOptionDescriptorBase {

	/** Prefix used to indicate a comment. */
	public static final String COMMENT_PREFIX = "##";

	/** {@inheritDoc} */
	public CollectionOptionDescriptorBase(ConfigExposed annotation, Field field, String typeName) {
		super(annotation, field, typeName);
	}

	/**
	 * Constructor.
	 * 
	 * @param name        name (human readable) of the option. May contain blanks.
	 * @param description description (short) of the option
	 * @param multilineText whether the value is a multiline text
	 * @param behaviour method of retrieval and assignment of values
	 */
	public CollectionOptionDescriptorBase(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	/** {@inheritDoc} */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void setValueAndDefaultValue(String optionValue) throws ProjectConfigurationException {
		super.setValueAndDefaultValue(optionValue);
		// Stores the default as the canonical comma-joined string of the parsed collection, not
		// the parsed collection itself.
		defaultValue = getValueAsString((T) (Collection) parseValue(optionValue));
	}

	/** {@inheritDoc} */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public String retrieveValueAsString() {
		Object value = retrieveValue();
		if (value == null) {
			return null;
		}
		return getValueAsString((T) (Collection) value);
	}

	/** Converts value to string */
	private String getValueAsString(T value) {
		// Copies into a list so sets and lists are joined the same way, with commas inside
		// elements escaped.
		return StringUtils.concatWithEscapeCharacter(new ArrayList<>(value), ",");
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			List<String> results = parseStringToListOfStrings(optionValue);
			return convertFromList(results);
		} catch (IllegalArgumentException e) {
			// Malformed escaping from the split surfaces as a configuration error instead of an
			// unchecked exception.
			throw new ProjectConfigurationException(e.getMessage(), e);
		}
	}

	/**
	 * Parses a String to a list of strings. Applies clean up and removal of comments.
	 */
	public static List<String> parseStringToListOfStrings(String optionValue) {
		// Splits on a newline with escape support, so an escaped separator stays inside one entry.
		List<String> results = StringUtils.splitWithEscapeCharacter(optionValue, "\\n");

		results = CollectionUtils.parseMultiValueStringToList(results);
		// Lines starting with "##" are treated as comments and dropped after clean-up, so a real
		// value cannot begin with that prefix.
		results.removeIf(line -> line.startsWith(COMMENT_PREFIX));
		return results;
	}

	/** Converts list into respective collection. */
	protected abstract T convertFromList(List<String> results);
}
