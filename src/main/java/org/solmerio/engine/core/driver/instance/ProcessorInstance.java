package org.solmerio.engine.core.driver.instance;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.IShutdownHook;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.SolmeRioInstrumentation;
import org.solmerio.engine.core.driver.declaration.ProcessorDeclaration;
import org.solmerio.engine.core.driver.error.EnvironmentException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.core.logging.Log4jLoggerBridge;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * One run of a declared processor: {@link #execute(ExecutionContext, SolmeRioInstrumentation)}
 * creates the processor, initializes it, applies the parameters, calls {@code process()} and
 * keeps the result as output. Failures are logged to the processor's logger and reflected in the
 * {@link #getState() state}. While the processor runs, the thread context holds its name (see
 * {@link LoggingEventTransport#PROCESSOR_NAME_CONTEXT_FIELD}), so the events it logs carry it.
 */
public class ProcessorInstance {

	/** The declaration. */
	private final ProcessorDeclaration declaration;

	/** The output; empty if the processor returns nothing. */
	private final Optional<InstanceOutput> output;

	/** The state. */
	private EInstanceState state = EInstanceState.NOT_RUN;

	/** Constructor. */
	public ProcessorInstance(ProcessorDeclaration declaration) {
		this.declaration = declaration;
		if (declaration.getType() == null) {
			output = Optional.empty();
		} else {
			output = Optional.of(new InstanceOutput(declaration));
		}
	}

	/** Returns the output; empty if the processor returns nothing. */
	public Optional<InstanceOutput> getOutput() {
		return output;
	}

	/** Returns the state. */
	public EInstanceState getState() {
		return state;
	}

	/** Runs the processor. Shutdown hooks it registers are added to the context. */
	public void execute(ExecutionContext context, SolmeRioInstrumentation instrumentation) {
		String processorName = declaration.getSpecification().getName();
		ISolmeRioLogger logger = new Log4jLoggerBridge(LogManager.getLogger(processorName));
		IProfilingMonitor profilingMonitor = instrumentation.getProfilingMonitor();
		if (profilingMonitor == null) {
			profilingMonitor = IProfilingMonitor.EMPTY;
		}
		ProcessorInfo processorInfo = new ProcessorInfo(logger, profilingMonitor, context);

		String previousProcessorName = ThreadContext.get(LoggingEventTransport.PROCESSOR_NAME_CONTEXT_FIELD);
		ThreadContext.put(LoggingEventTransport.PROCESSOR_NAME_CONTEXT_FIELD, processorName);
		try {
			ISolmeRioProcessor processor = declaration.getSpecification().createProcessor();
			processor.init(processorInfo);
			declaration.applyParameters(processor);
			Object result = processor.process();
			output.ifPresent(instanceOutput -> instanceOutput.setValue(result));
			state = EInstanceState.RUN_SUCCESSFULLY;
		} catch (SolmeRioException e) {
			logger.error("Processor " + processorName + " failed: " + e.getMessage(), e);
			state = EInstanceState.FAILED_GRACEFULLY;
		} catch (VirtualMachineError e) {
			throw e;
		} catch (ReflectiveOperationException e) {
			Throwable cause = e;
			if (e.getCause() != null) {
				cause = e.getCause();
			}
			logger.error("Could not create processor " + processorName + ": " + cause.getMessage(), cause);
			state = EInstanceState.FAILED_BADLY;
		} catch (RuntimeException | Error e) {
			logger.error("Processor " + processorName + " failed badly: " + e.getMessage(), e);
			state = EInstanceState.FAILED_BADLY;
		} finally {
			processorInfo.handOverShutdownHooks(state == EInstanceState.RUN_SUCCESSFULLY);
			if (previousProcessorName == null) {
				ThreadContext.remove(LoggingEventTransport.PROCESSOR_NAME_CONTEXT_FIELD);
			} else {
				ThreadContext.put(LoggingEventTransport.PROCESSOR_NAME_CONTEXT_FIELD, previousProcessorName);
			}
		}
	}

	/** The processor info handed to the processor. */
	private static class ProcessorInfo implements ISolmeRioProcessorInfo {

		/** The logger. */
		private final ISolmeRioLogger logger;

		/** The profiling monitor. */
		private final IProfilingMonitor profilingMonitor;

		/** The execution context. */
		private final ExecutionContext context;

		/** Hooks run regardless of success. */
		private final List<IShutdownHook> hooks = new ArrayList<>();

		/** Hooks run only after success. */
		private final List<IShutdownHook> successHooks = new ArrayList<>();

		/** Constructor. */
		private ProcessorInfo(ISolmeRioLogger logger, IProfilingMonitor profilingMonitor, ExecutionContext context) {
			this.logger = logger;
			this.profilingMonitor = profilingMonitor;
			this.context = context;
		}

		/** {@inheritDoc} */
		@Override
		public ISolmeRioLogger getLogger() {
			return logger;
		}

		/** {@inheritDoc} */
		@Override
		public IProfilingMonitor getProfilingMonitor() {
			return profilingMonitor;
		}

		/**
		 * {@inheritDoc}
		 *
		 * @throws IllegalStateException
		 *             if the temporary directory cannot be used.
		 */
		@Override
		public CanonicalFile getTempFile(String prefix, String suffix) {
			try {
				return context.getTempFileFactory().getTempFile(prefix, suffix);
			} catch (EnvironmentException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

		/** {@inheritDoc} */
		@Override
		public synchronized void registerShutdownHook(IShutdownHook hook, boolean onlyAfterSuccess) {
			if (onlyAfterSuccess) {
				successHooks.add(hook);
			} else {
				hooks.add(hook);
			}
		}

		/** Adds the hooks to run to the execution context. */
		private synchronized void handOverShutdownHooks(boolean success) {
			for (IShutdownHook hook : hooks) {
				context.addShutdownHook(hook);
			}
			if (success) {
				for (IShutdownHook hook : successHooks) {
					context.addShutdownHook(hook);
				}
			}
		}
	}
}
