package com.melnevo.index.findings.clangtidy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.io.ProcessUtils.ExecutionResult;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Runs the clang-tidy executable. The executable is taken from the VM property
 * {@value #CLANG_TIDY_EXE_VM_PROPERTY_NAME}, else "clang-tidy" is looked up on the PATH.
 */
public final class ClangTidyRunner {

	/** VM property that names the clang-tidy executable to use. */
	public static final String CLANG_TIDY_EXE_VM_PROPERTY_NAME = "com.melnevo.clang-tidy-exe";

	/** Name of the executable looked up on the PATH if the VM property is not set. */
	public static final String CLANG_TIDY_EXECUTABLE_DEFAULT_NAME = "clang-tidy";

	/** Timeout for runs that do not analyze code, e.g. listing checks or printing the version. */
	private static final int NON_ANALYSIS_TIMEOUT_SECONDS = 60;

	private static final Logger LOGGER = LogManager.getLogger();

	private ClangTidyRunner() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the clang-tidy executable to run. */
	public static String loadConfiguredClangTidyExe() {
		return System.getProperty(CLANG_TIDY_EXE_VM_PROPERTY_NAME, CLANG_TIDY_EXECUTABLE_DEFAULT_NAME);
	}

	/** Runs 'clang-tidy --version'. Returns the return code and stdout+stderr. */
	public static Pair<Integer, String> determineClangTidyVersion() {
		return getNonAnalysisCommandLineOutput("--version");
	}

	/**
	 * Runs clang-tidy with the given arguments, without analyzing any file (e.g. "--list-checks"). Returns the
	 * return code and stdout followed by stderr. If clang-tidy cannot be started, the return code is -1 and the
	 * text is the error message.
	 */
	public static Pair<Integer, String> getNonAnalysisCommandLineOutput(String... arguments) {
		List<String> command = new ArrayList<>();
		command.add(loadConfiguredClangTidyExe());
		command.addAll(Arrays.asList(arguments));
		try {
			ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(command), null,
					NON_ANALYSIS_TIMEOUT_SECONDS);
			return new Pair<>(result.getReturnCode(), result.getStdout() + result.getStderr());
		} catch (IOException e) {
			LOGGER.error("Could not run " + command + ": " + e.getMessage(), e);
			return new Pair<>(-1, e.getMessage());
		}
	}
}
