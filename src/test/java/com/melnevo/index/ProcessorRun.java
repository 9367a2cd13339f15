package com.melnevo.index;

import java.io.File;

import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.driver.SolmeRioInstrumentation;
import org.solmerio.engine.core.driver.declaration.ProcessorDeclaration;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.driver.instance.ProcessorInstance;
import org.solmerio.engine.core.driver.instance.ExecutionContext;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Runs one processor through the driver, as a trigger's block runs it, for tests of synchronizers and analysis
 * runners.
 */
public final class ProcessorRun {

	/**
	 * Declares the processor with the parameters (named as in a block, e.g. {@code project.name} or
	 * {@code issues.rw-index}), runs it with the directory for its temporary files and returns the state it ended in.
	 */
	public static EInstanceState run(Class<?> processor, ListMap<String, Object> parameters, File directory)
			throws Exception {
		// The specification is looked up by the processor's class name; the parameters use the
		// names a block would use.
		ProcessorInstance run = new ProcessorDeclaration(
				new SpecificationLoader().getProcessorSpecification(processor.getName()), parameters).instantiate();
		// Runs with no profiling monitor.
		run.execute(new ExecutionContext(directory), new SolmeRioInstrumentation() {
			@Override
			public IProfilingMonitor getProfilingMonitor() {
				return null;
			}
		});
		// The caller checks this state to see whether the run succeeded.
		return run.getState();
	}
}
