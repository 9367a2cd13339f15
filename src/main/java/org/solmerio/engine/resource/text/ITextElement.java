package org.solmerio.engine.resource.text;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IElement;

/** An element whose content is text. */
public interface ITextElement extends IElement {

	/** Returns the (filtered) text content of this element. */
	String getTextContent() throws SolmeRioException;
}
