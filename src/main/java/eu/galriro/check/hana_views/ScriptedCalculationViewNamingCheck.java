package eu.galriro.check.hana_views;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.xml.XmlCheckBase;
import eu.galriro.check.xml.XmlCheckHandlerBase;
import eu.galriro.check.xml.XmlElementAttributesCheckHandlerBase;

import org.xml.sax.Attributes;

/**
 * This check is responsible for checking the "xsi:type" attribute of the root
 * element "calculationView" which is set as
 * 
 * "Calculation:SqlScriptView"
 * 
 * For such views this check verifies that the repository object name matches
 * the configured naming pattern {@link #namingPatternRegex}.
 * 
 * <pre>
 * <calculationView id="file" xsi:type="Calculation:SqlScriptView">
 *    
 * </calculationView>
 * </pre>
 */

@Check(
		name = ScriptedCalculationViewNamingCheck.CHECK_NAME,
		description = "Scripted calculation views must be named accoring to naming convention.",
		groupName = IHanaViewCheckGroups.OBJECT_NAMING,
		languages = { ELanguage.HANA_VIEW })
public class ScriptedCalculationViewNamingCheck extends XmlCheckBase {

	/** Name of check */
	static final String CHECK_NAME = "Naming of scripted calculation views";

	/**
	 * Specifies the pattern for the naming rule.
	 */
	@CheckOption(
			name = "Naming of scripted calculation views - required naming pattern",
			description = "Regular expression for the naming pattern.")
	String namingPatternRegex = ".*_SQL$";

	/** The root element of the Calculation View */
	private static final String ELEMENT_CALCULATION_VIEW = "calculationView";

	/** The attribute which defines the type of a calculation view */
	private static final String ATTRIBUTE_XSI_TYPE = "xsi:type";

	/** The value of the xsi attribute for scripted calculation views */
	private static final String VALUE_XSI_TYPE_SCRIPTED_CALCULATION_VIEWS = "Calculation:SqlScriptView";

	/** {@inheritDoc} */
	@Override
	public XmlCheckHandlerBase getHandler() {
		// Only the calculationView element is examined; other views produce no finding.
		return new XmlElementAttributesCheckHandlerBase(ELEMENT_CALCULATION_VIEW) {

			/** {@inheritDoc} */
			@Override
			protected void checkAttributes(Attributes attributes) {
				String attributeValue = attributes.getValue(ATTRIBUTE_XSI_TYPE);

				// Exact, case-sensitive comparison; a missing xsi:type gives null and the view is
				// skipped.
				if (VALUE_XSI_TYPE_SCRIPTED_CALCULATION_VIEWS.equals(attributeValue)) {
					checkFileExtension();
				}
			}

			// Despite the method name, this tests the repository object name against the
			// configured regex.
			protected void checkFileExtension() {
				String objectName = HanaViewsCheckUtil.getRepositoryObjectName(context);
				// String.matches requires the whole name to match, so the default ".*_SQL$"
				// accepts "SALES_SQL" but not "SALES_SQL_V2".
				if (!objectName.matches(namingPatternRegex)) {
					createElementFinding(
							"Scripted calculation view '" + objectName + "' violates naming pattern '" + namingPatternRegex + "'");
				}
			}
		};
	}
}
