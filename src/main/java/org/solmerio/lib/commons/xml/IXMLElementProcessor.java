package org.solmerio.lib.commons.xml;

/**
 * Processor for the XML elements of one kind, used by element-walking XML readers: the reader
 * calls {@link #process()} once for each element whose name is {@link #getTargetElement()}, with
 * that element as the reader's current element.
 *
 * @param <E>
 *            the enum of element names
 * @param <X>
 *            the exception the processing may throw
 */
public interface IXMLElementProcessor<E extends Enum<E>, X extends Exception> {

	/** Returns the element this processor handles. */
	E getTargetElement();

	/** Processes the current element. */
	void process() throws X;
}
