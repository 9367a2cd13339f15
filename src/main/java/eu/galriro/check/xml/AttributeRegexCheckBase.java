package eu.galriro.check.xml;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Checks attributes of specific XML elements for matches (or non-matches) with
 * regex patterns
 */
public abstract class AttributeRegexCheckBase extends XmlCheckBase {

	private final String parentXmlElementName;
	private final Set<String> xmlElementNames;
	private final String xmlAttributeName;
	private final boolean isFindingIfMatches;

	/**
	 * Maintains values for {@link #parentXmlElementName},
	 * {@link #xmlElementNames}, and {@link #xmlAttributeName}
	 * 
	 * If {@link #isFindingIfMatches} is <code>true</code> then findings are
	 * created if a regex pattern matches, else, if {@link #isFindingIfMatches}
	 * is <code>false</code>, findings are created if a regex pattern does not
	 * match.
	 */
	public AttributeRegexCheckBase(String parentXmlElementName,
			Set<String> xmlElementNames, String xmlAttributeName,
			boolean isFindingIfMatches) {

		this.parentXmlElementName = parentXmlElementName;
		this.xmlElementNames = xmlElementNames;
		this.xmlAttributeName = xmlAttributeName;
		this.isFindingIfMatches = isFindingIfMatches;
	}

	/**
	 * Maintains values for {@link #parentXmlElementName},
	 * {@link #xmlElementNames}, and {@link #xmlAttributeName}
	 * 
	 * If {@link #isFindingIfMatches} is <code>true</code> then findings are
	 * created if a regex pattern matches, else, if {@link #isFindingIfMatches}
	 * is <code>false</code>, findings are created if a regex pattern does not
	 * match.
	 */
	public AttributeRegexCheckBase(String parentXmlElementName,
			String xmlElementName, String xmlAttributeName,
			boolean isFindingIfMatches) {

		// A set with exactly one name, which cannot be modified.
		this(parentXmlElementName, Collections.singleton(xmlElementName),
				xmlAttributeName, isFindingIfMatches);
	}

	/**
	 * Maintains values for {@link #xmlElementNames} and
	 * {@link #xmlAttributeName}
	 * 
	 * If {@link #isFindingIfMatches} is <code>true</code> then findings are
	 * created if a regex pattern matches, else, if {@link #isFindingIfMatches}
	 * is <code>false</code>, findings are created if a regex pattern does not
	 * match.
	 */
	public AttributeRegexCheckBase(String xmlElementName,
			String xmlAttributeName, boolean isFindingIfMatches) {

		this(null, xmlElementName, xmlAttributeName, isFindingIfMatches);
	}

	/**
	 * Maintains values for {@link #xmlElementNames} and
	 * {@link #xmlAttributeName}
	 * 
	 * Create findings if a regex pattern doesn't match for {@link #xmlAttributeName}
	 */
	public AttributeRegexCheckBase(String xmlElementName,
			String xmlAttributeName) {

		// Defaults to false, so findings are raised for values that do not match.
		this(null, xmlElementName, xmlAttributeName, false);
	}

	/**
	 * 
	 * Maintains values for {@link #parentXmlElementName}, {@link #xmlElementNames}, and
	 * {@link #xmlAttributeName}
	 * 
	 * Create findings if a regex pattern doesn't match for {@link #xmlAttributeName}
	 */
	public AttributeRegexCheckBase(String parentXmlElemntName,
			String xmlElementName, String xmlAttributeName) {

		this(parentXmlElemntName, xmlElementName, xmlAttributeName, false);
	}

	/**
	 * Maintains values for {@link #xmlElementNames} and
	 * {@link #xmlAttributeName}
	 * 
	 * If {@link #isFindingIfMatches} is <code>true</code> then findings are
	 * created if a regex pattern matches, else, if {@link #isFindingIfMatches}
	 * is <code>false</code>, findings are created if a regex pattern does not
	 * match.
	 */
	public AttributeRegexCheckBase(Set<String> xmlElementNames,
			String xmlAttributeName, boolean isFindingIfMatches) {

		this(null, xmlElementNames, xmlAttributeName, isFindingIfMatches);
	}

	/**
	 * Maintains values for {@link #xmlElementNames} and
	 * {@link #xmlAttributeName}
	 * 
	 * Create findings if a regex pattern doesn't match for {@link #xmlAttributeName}
	 */
	public AttributeRegexCheckBase(Set<String> xmlElementNames,
			String xmlAttributeName) {

		this(null, xmlElementNames, xmlAttributeName, false);
	}

	/**
	 * This method should be overridden to create the message for each finding
	 */
	protected abstract String getFindingsMessage();

	/**
	 * This method should be overridden to return the regex {@link Pattern} that
	 * needs to be checked for matches.
	 */
	protected abstract Pattern getPattern();

	/**
	 * Skip named attributes with certain values from the current check.
	 */
	protected boolean ignore(Attributes attributes) {
		return false;
	}

	@Override
	public XmlCheckHandlerBase getHandler() {
		return new XmlElementAttributesCheckHandlerBase(
				parentXmlElementName, xmlElementNames) {

			@Override
			protected void checkAttributes(Attributes attributes) {
				// The ignore hook runs before the attribute is read, so skipped elements never
				// reach getPattern().
				if (AttributeRegexCheckBase.this.ignore(attributes)) {
					return;
				}

				String attributeValue = attributes.getValue(xmlAttributeName);

				// An element without the attribute never yields a finding, in either mode.
				if (attributeValue == null) {
					return;
				}

				// getPattern() is called once per checked element, so a subclass may return a
				// different pattern each time.
				Pattern pattern = getPattern();
				// matches() must cover the whole value, not just a part of it, so a pattern meant
				// as a prefix or substring test needs a trailing or surrounding ".*".
				boolean matches = pattern.matcher(attributeValue).matches();
				// A finding is raised when the outcome equals the mode: a match with
				// isFindingIfMatches true, or a non-match with it false.
				if (matches == isFindingIfMatches) {
					createFinding(attributeValue, pattern);
				}
			}

			private void createFinding(String attributeValue, Pattern pattern) {
				StringBuilder message = new StringBuilder(
						getFindingsMessage());
				// Example result: "Msg ('abc' does not match pattern '^\Qx\E.*')", or the same
				// without the pattern part when showPatternInFindingsMessage() returns false.
				message.append(" ('").append(attributeValue);
				
				if (isFindingIfMatches) {
					message.append("' matches");
				} else {
					message.append("' does not match");
				}
				
				if (showPatternInFindingsMessage()) {
					message.append(" pattern '").append(pattern)
							.append("'");
				}
				
				message.append(")");

				// This resolves to the handler's createFinding, which takes the line from the
				// parser locator at the current element.
				createFinding(message.toString());
			}

		};
	}

	/**
	 * Whether the concrete extender wishes to display the pattern in the
	 * findings message. Default implementation returns true, but can be
	 * overridden.
	 */
	protected boolean showPatternInFindingsMessage() {
		return true;
	}

	/**
	 * Generate a pattern that matches all values starting with the given prefix
	 */
	protected static Pattern getPrefixPattern(String prefix) {
		// Pattern.quote makes the prefix literal, so "a.b" becomes "^\Qa.b\E.*" and the dot only
		// matches a dot. The ".*" is needed because matches() must consume the whole value, and it
		// does not cross line terminators.
		return Pattern.compile("^" + Pattern.quote(prefix) + ".*");
	}

}
