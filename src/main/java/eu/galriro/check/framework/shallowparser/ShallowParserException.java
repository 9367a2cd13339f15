package eu.galriro.check.framework.shallowparser;

/** Thrown when no shallow parser exists for a language. */
public class ShallowParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ShallowParserException(String message) {
		super(message);
	}
}
