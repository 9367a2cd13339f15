/*
 * Reports join attributes whose name equals the id of a calculated attribute in the same view.
 * preProcess first parses the filtered text content with a plain SAX handler and collects the id
 * of every element whose local name is in the calculated-attribute element set. The handler from
 * getHandler then reads each joinAttribute's name and checks it against that set. The set is the
 * only state the two steps share, so preProcess must finish before the handler sees any element.
 */
package eu.galriro.check.hana_views;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.xml.XmlCheckBase;
import eu.galriro.check.xml.XmlCheckHandlerBase;
import eu.galriro.check.xml.XmlElementAttributesCheckHandlerBase;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Check for sub optimal joins on calculated attributes.
 * 
 * <pre>
 * <calculatedAttributes>
 *   <calculatedAttribute id="Attribute5">...</calculatedAttribute>
 * </calculatedAttributes>
 * ...
 * <settings>
 *   <joinDefinition>
 *     <joinAttribute name="Attribute5" />    <- Finding if "Attribute5" is also a calculated attribute
 *     <joinAttribute name="Attribute4" />    <- OK provided "Attribute4" is not a calculated attribute
 *  </joinDefinition>
 * </settings>
 * </pre>
 * 
 */
@Check(
        name = "Joins on calculated attributes",
        description = "Joins should not be done over calculated attributes.",
        groupName = IHanaViewCheckGroups.PERFORMANCE,
        languages = {ELanguage.HANA_VIEW})
public class JoinOnCalculatedAttributesCheck extends XmlCheckBase {

    /** List of calculated attribute */
    private Set<String> calculatedAttributes = null;

    /** {@inheritDoc} */
    @Override
    protected void preProcess() throws CheckException {
        // A fresh set for each run keeps ids from an earlier file out of this file's findings.
        calculatedAttributes = new HashSet<>();
        try {
            XMLUtils
                    .parseSAX(
                            XMLUtils.toInputSource(context
                                    .getTextContent(ECodeViewOption.ETextViewOption.FILTERED_CONTENT)),
                            new DefaultHandler() {
                                @Override
                                public void startElement(String uri,
                                        String localName, String qName,
                                        Attributes attributes) {
                                    // Only the local name is compared, so the element's namespace
                                    // prefix does not matter; an element with no id adds null to
                                    // the set.
                                    if (HanaViewsCheckUtil.ELEMENTS_CALCULATED_ATTRIBUTE
                                            .contains(localName)) {
                                        calculatedAttributes
                                                .add(attributes.getValue("id"));
                                    }
                                }
                            });
        } catch (SAXException | IOException e) {
            // Parse failures become a CheckException that names the file's path and keeps the
            // cause.
            throw new CheckException("Unable to parse "
                    + context.getUniformPath(), e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public XmlCheckHandlerBase getHandler() {
        return new XmlElementAttributesCheckHandlerBase("joinAttribute") {
            @Override
            protected void checkAttributes(Attributes attributes) {
                String joinAttribute = attributes.getValue("name");
                // A joinAttribute with no name yields null, which matches only if a calculated
                // attribute also lacked an id. With "Attribute5" collected, name="Attribute5"
                // reports "Join on calculated attribute 'Attribute5'."
                if (calculatedAttributes.contains(joinAttribute)) {
                    createFinding("Join on calculated attribute '"
                            + joinAttribute + "'.");
                }
            }
        };
    }
}
