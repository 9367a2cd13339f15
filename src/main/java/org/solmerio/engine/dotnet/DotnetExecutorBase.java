package org.solmerio.engine.dotnet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.io.ProcessUtils.ExecutionResult;

/**
 * Base class of processors running a .NET command line tool: an {@code .exe} is run directly on Windows and with
 * {@code mono} elsewhere, a {@code .dll} with {@code dotnet}. Subclasses set the executable (usually a resource of the
 * .NET bundle) and the file the tool writes its output to.
 */
public abstract class DotnetExecutorBase extends SolmeRioProcessorBase {

	/** The file the tool writes its output to. */
	protected String outputFile;

	/** The absolute path of the tool to run. */
	private String executable;

	/** Sets the absolute path of the tool to run. */
	protected void setExecutable(String executable) {
		this.executable = executable;
	}

	/**
	 * Runs the tool with the given arguments and waits for it to end. The tool's output is logged.
	 *
	 * @throws SolmeRioException
	 *             if no executable was set or the tool ends with an error code
	 */
	protected void execute(List<String> arguments) throws IOException, SolmeRioException {
		if (executable == null) {
			throw new SolmeRioException("No executable set for " + getClass().getSimpleName());
		}

		List<String> command = new ArrayList<>();
		command.add(executable);
		command.addAll(arguments);
		getLogger().info("Running " + String.join(" ", command));

		ExecutionResult result = ProcessUtils.execute(ProcessUtils.createDotNetProcessBuilder(command.toArray(new String[0])));
		if (!result.getStdout().isEmpty()) {
			getLogger().debug(result.getStdout());
		}
		if (!result.isNormalTermination() || result.getReturnCode() != 0) {
			throw new SolmeRioException(executable + " ended with exit code " + result.getReturnCode() + ": "
					+ result.getStderr());
		}
	}
}
