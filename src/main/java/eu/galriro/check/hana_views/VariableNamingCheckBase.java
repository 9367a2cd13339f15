package eu.galriro.check.hana_views;

import eu.galriro.check.xml.XmlCheckBase;
import eu.galriro.check.xml.XmlCheckHandlerBase;
import eu.galriro.check.xml.XmlElementAttributesCheckHandlerBase;

import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Base class of checks on the names of the variables of HANA views (elements
 * {@code variable} and {@code localVariable}); an attribute
 * {@code parameter="true"} marks input parameters.
 */
public abstract class VariableNamingCheckBase extends XmlCheckBase {

	/** The XML elements of variables. */
	private static final Set<String> VARIABLE_ELEMENTS = Set.of("variable", "localVariable");

	/** Returns whether the variable with the given id (an input parameter or not) is reported. */
	protected abstract boolean isFinding(String id, boolean isParameter);

	/** Returns the message of the findings. */
	protected abstract String getFindingMessage();

	/** {@inheritDoc} */
	@Override
	public XmlCheckHandlerBase getHandler() {
		return new XmlElementAttributesCheckHandlerBase(null, VARIABLE_ELEMENTS) {
			@Override
			protected void checkAttributes(Attributes attributes) {
				String id = attributes.getValue("id");
				if (id != null && isFinding(id, "true".equalsIgnoreCase(attributes.getValue("parameter")))) {
					createFinding(getFindingMessage() + " ('" + id + "')");
				}
			}
		};
	}
}
