package eu.galriro.check.hana_views;

import eu.galriro.check.xml.AttributeRegexCheckBase;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Base classe for field name regex checks.
 * 
 */
public abstract class FieldNamesRegexCheckBase
        extends AttributeRegexCheckBase {

    /** Pattern */
    private final Pattern pattern;

    /** Findings message */
    private final String findingsMessage;

    /** Constructor */
    public FieldNamesRegexCheckBase(String findingsMessage, String pattern,
            boolean isFindingIfMatches) {
        // isFindingIfMatches decides direction: true reports ids that match the pattern, false
        // reports ids that fail it.
        super(HanaViewsCheckUtil.FIELD_ELEMENTS, "id", isFindingIfMatches);
        // Compiled once per instance, so subclasses pass a constant regex rather than an option.
        this.pattern = Pattern.compile(pattern);
        this.findingsMessage = findingsMessage;
    }

    /** {@inheritDoc} */
    @Override
    protected String getFindingsMessage() {
        return findingsMessage;
    }

    /** {@inheritDoc} */
    @Override
    protected Pattern getPattern() {
        return pattern;
    }

    /**
     * A missing "hidden" attribute yields null, which parseBoolean treats as false, so such fields
     * are checked.
     */
    @Override
    protected boolean ignore(Attributes attributes) {
        // Fields marked as hidden, e.g. <viewAttribute id="..." hidden="true"/>, are not checked
        return Boolean.parseBoolean(attributes.getValue("hidden"));
    }

}
