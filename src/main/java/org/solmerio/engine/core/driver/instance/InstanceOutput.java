package org.solmerio.engine.core.driver.instance;

import org.solmerio.engine.core.driver.declaration.ProcessorDeclaration;
import org.solmerio.lib.commons.clone.DeepCloneException;
import org.solmerio.lib.commons.clone.IDeepCloneable;

/**
 * The output of a {@link ProcessorInstance}, i.e. the value its processor returned. Consumers
 * register before the run; each consumes the value once. All but the last consumer get a deep copy
 * if the value is {@link IDeepCloneable}, so no two consumers share a mutable value.
 */
public class InstanceOutput {

	/** The declaration of the processor producing the output. */
	private final ProcessorDeclaration declaration;

	/** The value; only valid if {@link #hasValue}. */
	private Object value;

	/** Whether the value has been set. */
	private boolean hasValue = false;

	/** The number of consumers that have not consumed the value yet. */
	private int remainingConsumers = 0;

	/** Constructor. */
	/* package */ InstanceOutput(ProcessorDeclaration declaration) {
		this.declaration = declaration;
	}

	/** Returns the declaration of the processor; its type is the output type. */
	public ProcessorDeclaration getDeclaration() {
		return declaration;
	}

	/** Registers a consumer of the value. */
	public synchronized void addConsumer() {
		remainingConsumers++;
	}

	/** Returns whether the processor has produced the value. */
	public synchronized boolean hasValue() {
		return hasValue;
	}

	/** Sets the value. */
	/* package */ synchronized void setValue(Object value) {
		this.value = value;
		hasValue = true;
	}

	/**
	 * Consumes the value for one registered consumer.
	 *
	 * @throws IllegalStateException
	 *             if there is no value or no consumer left.
	 * @throws DeepCloneException
	 *             if the copy for a consumer cannot be created.
	 */
	public synchronized Object consumeValue() throws DeepCloneException {
		if (!hasValue || remainingConsumers <= 0) {
			throw new IllegalStateException("No value or no registered consumer left for output of "
					+ declaration.getSpecification().getName());
		}
		remainingConsumers--;
		if (remainingConsumers > 0 && value instanceof IDeepCloneable cloneable) {
			return cloneable.deepClone();
		}
		return value;
	}
}
