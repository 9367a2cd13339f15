package org.solmerio.lib.commons.options;

import java.util.function.Supplier;

/**
 * Base class for command line tools. {@link #execute(Supplier, String[])} creates the tool,
 * applies the command line options to its {@link Option}/{@link AOption} methods and runs it.
 *
 * @param <E>
 *            the exception the tool's {@link #run()} may throw
 */
public abstract class CommandLineBase<E extends Exception> {

	/**
	 * Creates the tool, applies the options and runs it. On invalid options or surplus arguments
	 * the usage is printed and the program exits with code 1.
	 */
	public static <E extends Exception> void execute(Supplier<? extends CommandLineBase<E>> toolFactory,
			String[] args) throws E {
		CommandLineBase<E> tool = toolFactory.get();
		CommandLine commandLine = new CommandLine(new OptionRegistry(tool));
		try {
			String[] remaining = commandLine.parse(args);
			if (remaining.length > 0) {
				throw new OptionException("Unsupported arguments: " + String.join(" ", remaining));
			}
		} catch (OptionException e) {
			System.err.println(e.getMessage());
			commandLine.printUsage(System.err);
			System.exit(1);
			return;
		}
		tool.run();
	}

	/** Runs the tool after the options have been applied. */
	protected abstract void run() throws E;

	/** Prints the message to standard output. */
	protected static void printInfo(String message) {
		System.out.println(message);
	}

	/** Prints the message to standard error and exits with code 1 if the condition holds. */
	protected static void exitIfTrue(boolean condition, String message) {
		if (condition) {
			System.err.println(message);
			System.exit(1);
		}
	}
}
