package org.solmerio.lib.commons.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Runs external processes: feeds the given input to stdin, collects stdout and
 * stderr (read concurrently, so no pipe fills up), and waits for the end of the
 * process, killing it after an optional timeout.
 */
public final class ProcessUtils {

	/** Utility class, not to be instantiated. */
	private ProcessUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** The result of a process execution. */
	public static final class ExecutionResult {

		private final String stdout;
		private final String stderr;
		private final int returnCode;
		private final boolean processKilled;

		/** Constructor. */
		public ExecutionResult(String stdout, String stderr, int returnCode, boolean processKilled) {
			this.stdout = stdout;
			this.stderr = stderr;
			this.returnCode = returnCode;
			this.processKilled = processKilled;
		}

		/** Returns the standard output. */
		public String getStdout() {
			return stdout;
		}

		/** Returns the standard error output. */
		public String getStderr() {
			return stderr;
		}

		/** Returns the exit code (-1 if the process was killed). */
		public int getReturnCode() {
			return returnCode;
		}

		/** Returns whether the process was killed because it exceeded the timeout. */
		public boolean isProcessKilled() {
			return processKilled;
		}

		/** Returns whether the process ended on its own, i.e. was not killed because it exceeded the timeout. */
		public boolean isNormalTermination() {
			return !processKilled;
		}
	}

	/** Runs the command (no input, no timeout). */
	public static ExecutionResult execute(String[] command) throws IOException {
		return execute(new ProcessBuilder(command));
	}

	/** Runs the process (no input, no timeout). */
	public static ExecutionResult execute(ProcessBuilder builder) throws IOException {
		return execute(builder, null);
	}

	/** Runs the process with the input on stdin (may be null), no timeout. */
	public static ExecutionResult execute(ProcessBuilder builder, String input) throws IOException {
		return execute(builder, input, -1);
	}

	/** Runs the process with the input (may be null) and the timeout. */
	public static ExecutionResult execute(ProcessBuilder builder, String input, Duration timeout) throws IOException {
		return execute(builder, input, timeout == null ? -1
				: (int) Math.min(Integer.MAX_VALUE, timeout.toSeconds() + (timeout.toNanosPart() > 0 ? 1 : 0)));
	}

	/**
	 * Runs the process with the input on stdin (may be null); after the timeout
	 * in seconds (none if not positive) the process is killed.
	 */
	public static ExecutionResult execute(ProcessBuilder builder, String input, int timeoutSeconds)
			throws IOException {
		Process process = builder.start();
		Charset charset = Charset.defaultCharset();
		StreamCollector stdout = new StreamCollector(process.getInputStream());
		StreamCollector stderr = new StreamCollector(process.getErrorStream());
		stdout.start();
		stderr.start();
		try (OutputStream stdin = process.getOutputStream()) {
			if (input != null) {
				stdin.write(input.getBytes(charset));
			}
		} catch (IOException e) {
			// the process may not read its input
		}
		boolean killed = false;
		try {
			if (timeoutSeconds > 0) {
				if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
					killed = true;
					process.destroyForcibly();
					process.waitFor();
				}
			} else {
				process.waitFor();
			}
			stdout.join();
			stderr.join();
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for " + builder.command(), e);
		}
		return new ExecutionResult(stdout.getContent(charset), stderr.getContent(charset),
				killed ? -1 : process.exitValue(), killed);
	}

	/**
	 * Runs the process like {@link #execute(ProcessBuilder, String, int)}, but
	 * throws an exception created from a message if the process cannot be run,
	 * is killed or ends with a non-zero exit code.
	 */
	public static <E extends Exception> ExecutionResult executeOrThrow(ProcessBuilder builder, String input,
			int timeoutSeconds, Function<String, E> exceptionFactory) throws E {
		ExecutionResult result;
		try {
			result = execute(builder, input, timeoutSeconds);
		} catch (IOException e) {
			throw exceptionFactory.apply("Could not run " + builder.command() + ": " + e.getMessage());
		}
		if (result.isProcessKilled()) {
			throw exceptionFactory.apply(builder.command() + " was killed after " + timeoutSeconds + " seconds");
		}
		if (result.getReturnCode() != 0) {
			throw exceptionFactory.apply(builder.command() + " ended with exit code " + result.getReturnCode()
					+ ": " + result.getStderr() + result.getStdout());
		}
		return result;
	}

	/**
	 * Creates a process builder for a .NET program: a {@code .dll} is run with
	 * {@code dotnet}, an {@code .exe} outside Windows with {@code mono}.
	 */
	public static ProcessBuilder createDotNetProcessBuilder(String[] command) {
		List<String> commandLine = new ArrayList<>();
		String executable = command.length == 0 ? "" : command[0].toLowerCase(Locale.ROOT);
		if (executable.endsWith(".dll")) {
			commandLine.add("dotnet");
		} else if (executable.endsWith(".exe") && !isWindows()) {
			commandLine.add("mono");
		}
		commandLine.addAll(Arrays.asList(command));
		return new ProcessBuilder(commandLine);
	}

	/** Returns whether the system runs Windows. */
	private static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
	}

	/** Reads a stream to its end in its own thread. */
	private static final class StreamCollector extends Thread {

		private final InputStream stream;
		private final ByteArrayOutputStream content = new ByteArrayOutputStream();

		StreamCollector(InputStream stream) {
			this.stream = stream;
			setDaemon(true);
		}

		@Override
		public void run() {
			try (InputStream input = stream) {
				input.transferTo(content);
			} catch (IOException e) {
				// the process ended or was killed; keep what was read
			}
		}

		String getContent(Charset charset) {
			synchronized (content) {
				return content.toString(charset);
			}
		}
	}
}
