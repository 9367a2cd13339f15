package eu.galriro.check.framework.core.phase;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * A phase that runs on all elements before the checks and extracts values
 * that checks can then read for any element (e.g. all declarations of a
 * function in all files). Implementations need a public no-argument
 * constructor.
 *
 * @param <T>
 *            the type of the extracted values
 * @param <D>
 *            the type of the additional information stored with a value
 */
public interface IGlobalExtractionPhase<T extends IExtractedValue<D>, D extends Serializable> {

	/** Extracts the values of the element of the given context. */
	List<T> extract(ITokenElementContext context) throws CheckException;

	/**
	 * Recreates a value from its stored parts (the uniform path, the value string
	 * and the additional information).
	 */
	T createValue(String uniformPath, String value, D additionalInformation);

	/** Returns whether values must also be looked up by value (the inverted result). */
	boolean needsAccessUniformPathByValue();

	/** Returns the languages of the elements the phase extracts values from. */
	Set<ELanguage> getLanguages();
}
