package org.solmerio.engine.core.driver.specification;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.error.EDriverExceptionType;
import org.solmerio.engine.core.driver.error.ErrorLocation;

/**
 * Loads the {@link ProcessorSpecification}s of processor classes by name and keeps them. A
 * processor's name is its fully qualified class name. The loader may be used by several threads.
 */
public class SpecificationLoader {

	/** The loaded specifications by name; empty for names that are no class. */
	private final Map<String, Optional<ProcessorSpecification>> specifications = new ConcurrentHashMap<>();

	/**
	 * Returns the specification of the processor with the given name, or null if there is no
	 * class of that name.
	 *
	 * @throws DriverException
	 *             if the class is no valid processor.
	 */
	public ProcessorSpecification getProcessorSpecification(String name) throws DriverException {
		Optional<ProcessorSpecification> specification = specifications.get(name);
		if (specification == null) {
			specification = loadSpecification(name);
			specifications.put(name, specification);
		}
		return specification.orElse(null);
	}

	/** Loads the specification of the named class. */
	private static Optional<ProcessorSpecification> loadSpecification(String name) throws DriverException {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader == null) {
			classLoader = SpecificationLoader.class.getClassLoader();
		}
		Class<?> processorClass;
		try {
			processorClass = Class.forName(name, true, classLoader);
		} catch (ClassNotFoundException e) {
			return Optional.empty();
		}
		if (!ISolmeRioProcessor.class.isAssignableFrom(processorClass)) {
			throw new DriverException(EDriverExceptionType.ILLEGAL_PROCESSOR_CLASS, "Class " + name + " does not implement "
					+ ISolmeRioProcessor.class.getSimpleName(), new ErrorLocation(processorClass));
		}
		return Optional.of(new ProcessorSpecification(processorClass.asSubclass(ISolmeRioProcessor.class)));
	}
}
