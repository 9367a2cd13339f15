package eu.galriro.check.hana_views;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/** Tests of the checks of SAP HANA views, run as the check processor runs them. */
class HanaViewsChecksTest {

	/** The checks under test: on attributes of elements and on the view's name. */
	private static final Class<?>[] CHECKS = { CalculatedAttributesPrefixCheck.class,
			InputParameterPrefixCheck.class, ScriptedCalculationViewNamingCheck.class };

	/** A scripted calculation view with a parameter and a calculated attribute named by the given ids. */
	private static String view(String parameterId, String attributeId) {
		return """
				<?xml version="1.0" encoding="UTF-8"?>
				<Calculation:scenario xmlns:Calculation="http://www.sap.com/ndb/BiModelCalculation.ecore"
				    xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" id="CV">
				  <localVariables>
				    <variable id="%s" parameter="true"/>
				  </localVariables>
				  <calculationViews>
				    <calculationView xsi:type="Calculation:SqlScriptView" id="Script_View"/>
				  </calculationViews>
				  <calculatedAttributes>
				    <calculatedAttribute id="%s"/>
				  </calculatedAttributes>
				</Calculation:scenario>
				""".formatted(parameterId, attributeId);
	}

	@Test
	void reportsViolationsAndKeepsCleanView() throws Exception {
		// The view name comes from the file name, not the id attribute, and the naming finding has
		// no line.
		assertThat(CheckRunner.run("views/CV_SALES.calculationview", ELanguage.HANA_VIEW, view("YEAR", "total"), CHECKS))
				.containsExactly(
						"views/CV_SALES.calculationview:11 Calculated attribute names must start with 'CA_' ('total' does not match)",
						"views/CV_SALES.calculationview:5 Input parameter names must start with 'IP_' ('YEAR')",
						"views/CV_SALES.calculationview Scripted calculation view 'CV_SALES' violates naming pattern '.*_SQL$'");
		// A file name ending in _SQL plus the IP_ and CA_ prefixes clear all three findings.
		assertThat(CheckRunner.run("views/CV_SALES_SQL.calculationview", ELanguage.HANA_VIEW,
				view("IP_YEAR", "CA_TOTAL"), CHECKS)).isEmpty();
	}
}
