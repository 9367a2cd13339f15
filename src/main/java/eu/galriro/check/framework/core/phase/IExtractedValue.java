package eu.galriro.check.framework.core.phase;

import java.io.Serializable;

/**
 * A value extracted from an element by an {@link IGlobalExtractionPhase}.
 *
 * @param <D>
 *            the type of the additional information stored with the value
 */
public interface IExtractedValue<D extends Serializable> {

	/** Returns the uniform path of the element the value was extracted from. */
	String getUniformPath();

	/** Returns the value; values are also looked up by this string. */
	String getValue();

	/** Returns the additional information stored with the value. */
	D getAdditionalInformation();
}
