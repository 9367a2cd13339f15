package com.melnevo.index.findings.golangcilint;

import com.melnevo.index.findings.clangtidy.ProcessWrapper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.resources.Resource;

public class GoLangCILintRunner {
	private static final String VERSION_FILE = "version.txt";
	private static final String GOLANG_CI_LINT_EXECUTABLE = "golangci-lint";
	private static final String ENV_GOLANGCI_LINT_CACHE_DIRECTORY = "GOLANGCI_LINT_CACHE";
	private static final String ENV_GO_CACHE_DIRECTORY = "GOCACHE";
	private static final TemporaryDirectory GO_CACHE_DIR;

	static {
		try {
			GO_CACHE_DIR = FileSystemUtils.getTemporaryDirectoryDeletedOnShutdown("melnevo-go-cache");
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Attempts to execute the GoLangCILint tool and verify that the installed version matches the expected version.
	 *
	 * @throws GoLangCILintException If the GoLangCILint tool fails to execute or its version doesn't match the expected
	 *                              version.
	 */
	public static void verifyLinterInstallation() throws GoLangCILintException {
		ExecutionResult versionResponse = getLinterVersion();

		if (!versionResponse.succeeded()) {
			throw new GoLangCILintException("Could not execute GoLangCI-Lint to get its version. It is " +
					"likely the linter has not been installed or it is not yet available on the system's PATH: " +
					versionResponse.errorsAndWarnings());
		}

		Resource resource = Resource.of(GoLangCILintRunner.class, VERSION_FILE);
		String expectedVersion = resource.getContent();

		// A substring match after trimming both sides, so extra text around the expected version
		// in the output still passes.
		if (!versionResponse.output().trim().contains(expectedVersion.trim())) {
			throw new GoLangCILintException(
					"Version of installed GoLangCI-Lint differs from what is expected.\nExpected version " +
							"string: " + expectedVersion + "\nInstalled version string: " +
							versionResponse.output());
		}
	}

	/**
	 * Represents the execution result for the execution of a certain task by the {@link GoLangCILintRunner}. It Indicates
	 * whether the execution was successful, holds the output of the execution as well as the error output and the
	 * process' exit code.
	 *
	 * @param returnCode          the exit code of the process executed by this instance.
	 * @param output              the output produced by the process executed by this instance.
	 * @param errorsAndWarnings   the error output produced by the process executed by this instance.
	 */
	public record ExecutionResult(int returnCode, String output, String errorsAndWarnings) {

		/**
		 * Whether an execution succeeded, i.e consumed return code was 0.
		 */
		public boolean succeeded() {
			return returnCode == 0;
		}
	}

	private static ExecutionResult getLinterVersion() {
		// Version and linter listing need no working dir or cache and get a short timeout; linting
		// files gets a longer one.
		return runGoLangCILinter(List.of("version"), 1, null, null);
	}

	public static ExecutionResult runLinterOnFiles(CanonicalFile tempSourceDir, TemporaryDirectory tempCacheDir) {
		return runGoLangCILinter(List.of("run"), 3, tempSourceDir, tempCacheDir);
	}

	public static ExecutionResult getLintersListCommandLineOutput() {
		return runGoLangCILinter(List.of("linters"), 1, null, null);
	}

	/**
	 * The timeout is passed unchanged to ProcessWrapper.runWithTimeout. With no working dir, the
	 * process starts in the current directory.
	 */
	private static ExecutionResult runGoLangCILinter(List<String> arguments, int timeout,
													 @Nullable File workingDirectory, @Nullable TemporaryDirectory tempCacheDir) {
		Map<String, String> environmentVariables = buildEnvironmentVariables(tempCacheDir);

		ProcessWrapper process = new ProcessWrapper(GOLANG_CI_LINT_EXECUTABLE, environmentVariables, true);
		arguments.forEach(process::addArgument);
		if (workingDirectory != null) {
			process.setWorkingDirectory(workingDirectory);
		}
		// StringBuffer is used because the output and error consumers may append from other
		// threads.
		StringBuffer output = new StringBuffer();
		StringBuffer errorsAndWarnings = new StringBuffer();
		process.setOutputConsumer((line) -> output.append(line).append("\n"));
		process.setErrorConsumer((line) -> errorsAndWarnings.append(line).append("\n"));

		int returnCode = process.runWithTimeout(timeout);

		return new GoLangCILintRunner.ExecutionResult(returnCode, output.toString(), errorsAndWarnings.toString());
	}

	private static Map<String, String> buildEnvironmentVariables(@Nullable TemporaryDirectory tempCacheDir) {
		// Without a linter cache dir no extra variables are set, so the Go cache setting is also
		// left alone.
		if (tempCacheDir == null) {
			return Map.of();
		}

		// The linter cache is per call, while the Go build cache is the shared directory created
		// when the class loads.
		return Map.of(ENV_GOLANGCI_LINT_CACHE_DIRECTORY, tempCacheDir.getPath().toString(),
				ENV_GO_CACHE_DIRECTORY, GO_CACHE_DIR.getPath().toString());
	}

}
