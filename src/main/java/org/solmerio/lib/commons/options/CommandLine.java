package org.solmerio.lib.commons.options;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.options.OptionRegistry.RegisteredOption;

/**
 * Parses a command line and applies the options to the methods of an {@link OptionRegistry}.
 * Options are given as {@code -x value}, {@code -xvalue}, {@code --name value} or
 * {@code --name=value}; flags take no value. Arguments that are no options are returned, and
 * {@code --} ends the options.
 */
public class CommandLine {

	/** The registered options. */
	private final OptionRegistry registry;

	/** Constructor. */
	public CommandLine(OptionRegistry registry) {
		this.registry = registry;
	}

	/**
	 * Parses the arguments, calling the option methods in the order of the options, and returns
	 * the arguments that are no options.
	 */
	public String[] parse(String[] args) throws OptionException {
		List<String> remaining = new ArrayList<>();
		int i = 0;
		while (i < args.length) {
			String arg = args[i++];
			if ("--".equals(arg)) {
				remaining.addAll(Arrays.asList(args).subList(i, args.length));
				break;
			}

			RegisteredOption option;
			String inlineValue = null;
			if (arg.startsWith("--")) {
				String name = arg.substring(2);
				int equalsIndex = name.indexOf('=');
				if (equalsIndex >= 0) {
					inlineValue = name.substring(equalsIndex + 1);
					name = name.substring(0, equalsIndex);
				}
				option = registry.getLongOption(name);
			} else if (arg.startsWith("-") && arg.length() > 1) {
				option = registry.getShortOption(arg.charAt(1));
				if (arg.length() > 2) {
					inlineValue = arg.substring(2);
				}
			} else {
				remaining.add(arg);
				continue;
			}

			if (option == null) {
				throw new OptionException("Unknown option " + arg);
			}
			if (!option.takesValue()) {
				if (inlineValue != null) {
					throw new OptionException("Option " + option.getDisplayName() + " takes no value");
				}
				option.apply(null);
				continue;
			}

			if (inlineValue != null) {
				option.apply(inlineValue);
			} else if (i < args.length) {
				option.apply(args[i++]);
			} else {
				throw new OptionException("Option " + option.getDisplayName() + " requires a value");
			}
			if (option.isGreedy()) {
				while (i < args.length && !args[i].startsWith("-")) {
					option.apply(args[i++]);
				}
			}
		}
		return remaining.toArray(new String[0]);
	}

	/** Prints the options and their descriptions. */
	public void printUsage(PrintStream out) {
		out.println("Options:");
		for (RegisteredOption option : registry.getOptions()) {
			String name = option.getDisplayName();
			if (option.takesValue()) {
				name += " <value>";
				if (option.isGreedy()) {
					name += "...";
				}
			}
			out.println("  " + name);
			if (!option.getDescription().isEmpty()) {
				out.println("      " + option.getDescription());
			}
		}
	}
}
