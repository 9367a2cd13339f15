package eu.galriro.check.xml;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for all XML handlers. Collects findings during SAX parsing, which
 * are then handed over to the check.
 */
public abstract class XmlCheckHandlerBase extends DefaultHandler {

	/** Locator of the parser, used to determine line numbers of findings. */
	protected Locator locator;
	/**
	 * Identical message and line count once, and the order of the findings is not defined.
	 */
	private final Set<XmlFinding> findings = new HashSet<>();

	public Set<XmlFinding> getFindings() {
		return findings;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	/** Adds a new finding, derives the line number withing {@link #locator} */
	protected void createFinding(String message) {
		// Needs the locator the parser sets before the first event. A locator line of -1 (unknown)
		// equals FILE_LEVEL and turns the finding into a file-level one.
		findings.add(new XmlFinding(message, locator.getLineNumber()));
	}

	/** Adds a new file-level finding for the given message */
	protected void createElementFinding(String message) {
		findings.add(new XmlFinding(message, XmlFinding.FILE_LEVEL));
	}

	/**
	 * Check the element attributes
	 */
	protected abstract void checkAttributes(Attributes attributes);

	/**
	 * If the check is configured to do so, it will check the value of an
	 * element. Implement that here. A new check per element occurrence is
	 * performed.
	 */
	protected abstract void checkValue(String value);

	/** Finding data class. */
	class XmlFinding {

		/**
		 * Same value that SAX locators return for an unknown line.
		 */
		public static final int FILE_LEVEL = -1;

		private final String message;
		private final int line;

		public XmlFinding(String message, int line) {
			this.message = message;
			this.line = line;
		}

		public String getMessage() {
			return message;
		}

		public int getLine() {
			return line;
		}

		@Override
		public int hashCode() {
			// Uses the same fields as equals, which the HashSet in the handler depends on.
			return Objects.hash(line, message);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}

			XmlFinding other = (XmlFinding) obj;
			return line == other.line && Objects.equals(message, other.message);
		}
	}
}
