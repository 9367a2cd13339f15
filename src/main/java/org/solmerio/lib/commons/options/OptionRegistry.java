package org.solmerio.lib.commons.options;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The command line options of an object: its public methods annotated with {@link AOption} or
 * {@link Option}. A method without argument is a flag; a method with one argument takes a value,
 * which is converted to the argument's type (String, primitive types and their wrappers, enums).
 */
public class OptionRegistry {

	/** Options by short name. */
	private final Map<Character, RegisteredOption> byShortName = new HashMap<>();

	/** Options by long name. */
	private final Map<String, RegisteredOption> byLongName = new HashMap<>();

	/** All options, ordered by their names. */
	private final List<RegisteredOption> options = new ArrayList<>();

	/**
	 * Creates the registry for the options of the given object.
	 *
	 * @throws IllegalArgumentException
	 *             if an option method has more than one argument or a name is used twice.
	 */
	public OptionRegistry(Object optionHandler) {
		for (Method method : optionHandler.getClass().getMethods()) {
			AOption aOption = method.getAnnotation(AOption.class);
			Option option = method.getAnnotation(Option.class);
			if (aOption != null) {
				register(new RegisteredOption(optionHandler, method, aOption.shortName(), aOption.longName(),
						aOption.description(), aOption.greedy()));
			} else if (option != null) {
				register(new RegisteredOption(optionHandler, method, option.shortName(), option.longName(),
						option.description(), option.greedy()));
			}
		}
		options.sort(Comparator.comparing(RegisteredOption::getSortKey));
	}

	/** Registers the option under its names. */
	private void register(RegisteredOption option) {
		if (option.method.getParameterCount() > 1) {
			throw new IllegalArgumentException("Option method " + option.method + " must have at most one argument");
		}
		if (option.shortName != 0 && byShortName.put(option.shortName, option) != null) {
			throw new IllegalArgumentException("Duplicate option -" + option.shortName);
		}
		if (!option.longName.isEmpty() && byLongName.put(option.longName, option) != null) {
			throw new IllegalArgumentException("Duplicate option --" + option.longName);
		}
		options.add(option);
	}

	/** Returns the option with the given short name or null. */
	/* package */ RegisteredOption getShortOption(char shortName) {
		return byShortName.get(shortName);
	}

	/** Returns the option with the given long name or null. */
	/* package */ RegisteredOption getLongOption(String longName) {
		return byLongName.get(longName);
	}

	/** Returns all options ordered by name. */
	/* package */ List<RegisteredOption> getOptions() {
		return options;
	}

	/** An option method of an object. */
	/* package */ static class RegisteredOption {

		/** The object the method is called on. */
		private final Object handler;

		/** The option method. */
		private final Method method;

		/** The short name; 0 if none. */
		private final char shortName;

		/** The long name; empty if none. */
		private final String longName;

		/** The description. */
		private final String description;

		/** Whether the option takes all following values. */
		private final boolean greedy;

		/** Constructor. */
		private RegisteredOption(Object handler, Method method, char shortName, String longName, String description,
				boolean greedy) {
			this.handler = handler;
			this.method = method;
			this.shortName = shortName;
			this.longName = longName;
			this.description = description;
			this.greedy = greedy;
		}

		/** Returns whether the option takes a value. */
		/* package */ boolean takesValue() {
			return method.getParameterCount() == 1;
		}

		/** Returns whether the option takes all following values. */
		/* package */ boolean isGreedy() {
			return greedy;
		}

		/** Returns the name as shown to the user, e.g. "-c/--config-file". */
		/* package */ String getDisplayName() {
			StringBuilder name = new StringBuilder();
			if (shortName != 0) {
				name.append('-').append(shortName);
			}
			if (!longName.isEmpty()) {
				if (name.length() > 0) {
					name.append('/');
				}
				name.append("--").append(longName);
			}
			return name.toString();
		}

		/** Returns the description. */
		/* package */ String getDescription() {
			return description;
		}

		/** Returns the key the options are ordered by. */
		private String getSortKey() {
			if (longName.isEmpty()) {
				return String.valueOf(shortName);
			}
			return longName;
		}

		/**
		 * Calls the option method, with the value converted to the argument type if the option
		 * takes a value (else the value is ignored).
		 */
		/* package */ void apply(String value) throws OptionException {
			try {
				if (takesValue()) {
					method.invoke(handler, convert(value, method.getParameterTypes()[0]));
				} else {
					method.invoke(handler);
				}
			} catch (IllegalAccessException e) {
				throw new OptionException("Could not call option " + getDisplayName() + ": " + e.getMessage(), e);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				throw new OptionException("Invalid value for option " + getDisplayName() + ": " + cause.getMessage(),
						cause);
			}
		}

		/** Converts the value to the given type. */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private Object convert(String value, Class<?> type) throws OptionException {
			try {
				if (type == String.class || type == Object.class) {
					return value;
				}
				if (type == int.class || type == Integer.class) {
					return Integer.valueOf(value.trim());
				}
				if (type == long.class || type == Long.class) {
					return Long.valueOf(value.trim());
				}
				if (type == double.class || type == Double.class) {
					return Double.valueOf(value.trim());
				}
				if (type == float.class || type == Float.class) {
					return Float.valueOf(value.trim());
				}
				if (type == short.class || type == Short.class) {
					return Short.valueOf(value.trim());
				}
				if (type == byte.class || type == Byte.class) {
					return Byte.valueOf(value.trim());
				}
				if (type == boolean.class || type == Boolean.class) {
					return Boolean.valueOf(value.trim());
				}
				if (type == char.class || type == Character.class) {
					if (value.length() != 1) {
						throw new OptionException("Option " + getDisplayName() + " expects a single character");
					}
					return value.charAt(0);
				}
				if (type.isEnum()) {
					for (Object constant : type.getEnumConstants()) {
						if (((Enum) constant).name().equalsIgnoreCase(value.trim())) {
							return constant;
						}
					}
					throw new OptionException("Option " + getDisplayName() + " expects one of "
							+ Arrays.toString(type.getEnumConstants()) + " but got " + value);
				}
			} catch (NumberFormatException e) {
				throw new OptionException("Option " + getDisplayName() + " expects a number but got " + value, e);
			}
			throw new OptionException("Option " + getDisplayName() + " has unsupported value type " + type.getName());
		}
	}
}
