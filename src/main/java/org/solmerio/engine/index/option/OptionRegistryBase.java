package org.solmerio.engine.index.option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A registry that handles registration, retrieval and querying of options, including multi-options.
 * 
 */
public abstract class OptionRegistryBase {

	/** The character used to separate category part from option part in option key. */
	public static final String CATEGORY_SEPARATOR = ":";

	/**
	 * The character used to separate the option name from the selector in an option key used during option setting.
	 */
	public static final String OPTION_SELECTOR_SEPARATOR = "/";

	/** Map of all option names and their corresponding descriptors */
	private final Map<String, OptionDescriptor> optionDescriptors = new HashMap<>();

	/** Registers the given option. */
	public void registerOptionDescriptor(String optionName, String description, Class<? extends IOption> optionClass,
			boolean multiOption, boolean hidden) {
		// A name containing "/" would be split wrongly by extractOptionNameAndSelector and would
		// make storage keys ambiguous.
		CCSMAssert.isFalse(optionName.contains(OPTION_SELECTOR_SEPARATOR), "Option name may not contain the separator!");
		// Names are unique. Registering one a second time fails instead of replacing the first
		// descriptor.
		CCSMAssert.isFalse(optionDescriptors.containsKey(optionName), "Registered duplicate option for name "
				+ optionName);
		optionDescriptors.put(optionName, new OptionDescriptor(optionName, description, optionClass, multiOption,
				hidden));
	}

	/** Returns all registered options */
	public List<OptionDescriptor> getOptionDescriptors() {
		return new ArrayList<OptionDescriptor>(optionDescriptors.values());
	}

	/** Sets an option for a certain category. */
	public <T extends IOption> void putOption(String optionCategory, String optionName, String multiOptionSelector,
			T value, OptionIndexBase index) throws StorageException {
		OptionDescriptor option = getOptionDescriptor(optionName);
		// Values can only be stored for registered options.
		CCSMAssert.isTrue(option != null, "No option descriptor found: " + optionName);

		// A multi-option needs a selector and a single option must have none; otherwise the key
		// could not be read back by getOption.
		if (option.isMultiple()) {
			CCSMAssert.isTrue(multiOptionSelector != null, "Selector not given for multi option.");
		} else {
			CCSMAssert.isTrue(multiOptionSelector == null, "Selector given for non-multi option.");
		}

		String key = getStorageKey(optionCategory, optionName, multiOptionSelector);
		index.setValue(key, value);
	}

	/** Returns the complete storage key for an option */
	private static String getStorageKey(String optionCategory, String optionName, String multiOptionSelector) {
		// For example, category "server", name "account.credentials" and selector "x" give
		// "server:account.credentials/x". Without a selector the key is
		// "server:account.credentials".
		String key = optionCategory + CATEGORY_SEPARATOR + optionName;
		if (multiOptionSelector != null) {
			key += OPTION_SELECTOR_SEPARATOR + multiOptionSelector;
		}
		return key;
	}

	/** Returns all options matching the given prefix */
	public Map<String, IOption> getOptions(String optionCategory, OptionIndexBase index) throws StorageException {
		return getOptions(optionCategory, index, true);
	}

	/**
	 * Returns all options matching the given prefix
	 * 
	 * @param addOptionPrefixSeparator
	 *            if true, a separator is appended to the prefix pattern
	 */
	/* package visible */Map<String, IOption> getOptions(String optionPrefix, OptionIndexBase index,
			boolean addOptionPrefixSeparator) throws StorageException {

		// With the separator, prefix "server" matches only "server:..." keys and not, for example,
		// "serverX:...".
		String pattern = optionPrefix;
		if (addOptionPrefixSeparator) {
			pattern += CATEGORY_SEPARATOR;
		}
		PairList<String, IOption> optionList = index.getEntriesStartingWith(pattern);
		Map<String, IOption> options = new HashMap<>();
		for (int i = 0; i < optionList.size(); i++) {
			// The keys returned have the matched prefix removed, so with "server:" a stored
			// "server:a/b" becomes "a/b".
			String key = StringUtils.stripPrefix(optionList.getFirst(i), pattern);
			options.put(key, optionList.getSecond(i));
		}

		// Every registered name with no entry under exactly that key gets a default. A
		// multi-option stored only as "name/selector" therefore also appears under its bare name
		// with a default value.
		for (String key : optionDescriptors.keySet()) {
			if (!options.containsKey(key)) {
				options.put(key, createDefaultValue(optionDescriptors.get(key).getOptionClass()));
			}
		}

		return options;
	}

	/** Constructs a default value instance of the given class. */
	private <T extends IOption> T createDefaultValue(Class<T> optionClass) {
		try {
			// Relies on the public no-arg constructor that OptionDescriptor checked at
			// registration.
			return optionClass.getConstructor().newInstance();
		} catch (Exception e) {
			throw new AssertionError("Could not create default option: " + e.getMessage());
		}
	}

	/** Retrieves a typed option. */
	@SuppressWarnings("unchecked")
	public <T extends IOption> T getOption(String optionCategory, String optionName, String multiOptionSelector,
			Class<T> expectedClass, OptionIndexBase index) throws StorageException {
		OptionDescriptor option = getOptionDescriptor(optionName);
		// An unregistered name yields null rather than a default.
		if (option == null) {
			return null;
		}

		// expectedClass must be the registered class or one of its supertypes.
		CCSMAssert.isTrue(expectedClass.isAssignableFrom(option.getOptionClass()), "Invalid class used to access option!");

		// if option is multi-option, but no selector is given OR option is not multi option, but a selector is given
		if (option.isMultiple() != (multiOptionSelector != null)) {
			return null;
		}

		IOption optionValue = index.getValue(getStorageKey(optionCategory, optionName, multiOptionSelector));
		// This also covers a missing entry, which fails the instance test and falls through to a
		// default.
		if (option.getOptionClass().isInstance(optionValue)) {
			return (T) optionValue;
		}

		// The default is built from the registered class, not from expectedClass.
		return (T) createDefaultValue(option.getOptionClass());
	}

	/** Returns whether a value is stored for the option (in the category, with the selector, may be null). */
	public boolean containsOptionValue(String optionCategory, String optionName, String multiOptionSelector,
			OptionIndexBase index) throws StorageException {
		return index.getValue(getStorageKey(optionCategory, optionName, multiOptionSelector)) != null;
	}

	/** Get a parameter descriptor */
	public OptionDescriptor getOptionDescriptor(String optionName) {
		return optionDescriptors.get(optionName);
	}

	/** Removes the given option from the given index */
	public void removeOption(String optionCategory, String optionName, String multiOptionSelector, OptionIndexBase index)
			throws StorageException {
		index.removeValue(getStorageKey(optionCategory, optionName, multiOptionSelector));
	}

	/** Extracts the option name and selector from an option key used during option setting. */
	public static Pair<String, String> extractOptionNameAndSelector(String optionName) {
		if (optionName.contains(OPTION_SELECTOR_SEPARATOR)) {
			// The limit of 2 splits only at the first "/". For example, "a/b/c" gives name "a" and
			// selector "b/c".
			String[] parts = optionName.split(OPTION_SELECTOR_SEPARATOR, 2);
			return new Pair<>(parts[0], parts[1]);
		}
		// A key without "/" has a null selector, the form used for single options.
		return new Pair<>(optionName, null);
	}

}
