package eu.galriro.check.framework.scanner;

/** Reports text a scanner could not turn into a valid token. */
public class ScannerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The line (0-based) of the problem. */
	private final int lineNumber;

	/** The offset of the problem. */
	private final int offset;

	/** Constructor. */
	public ScannerException(String message, int offset, int lineNumber) {
		super(message + " (line " + (lineNumber + 1) + ")");
		this.offset = offset;
		this.lineNumber = lineNumber;
	}

	/** Returns the line (0-based) of the problem. */
	public int getLineNumber() {
		return lineNumber;
	}

	/** Returns the offset of the problem. */
	public int getOffset() {
		return offset;
	}
}
