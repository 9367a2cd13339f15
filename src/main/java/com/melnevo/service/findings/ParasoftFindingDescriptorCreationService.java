/*
 * Supplies the Parasoft C/C++test specifics to a generic finding-descriptor creation base: the
 * analysis tool constant, the analysis group name and a parser that turns a report into rules
 * keyed by id. The type parameter ties the parsed rule type to the map the base class passes into
 * parseReport.
 */
package com.melnevo.service.findings;

import com.melnevo.index.upload.parasoft.ParasoftCppTestRule;
import com.melnevo.index.upload.parasoft.ParasoftCppTestRuleParser;

import java.io.IOException;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.xml.sax.SAXException;

/**
 * Given a Parasoft C/C++test findings report in the payload, this service
 * updates the specified analysis profile by adding the rules from the report to
 * the analysis profile.
 */
@ASolmeRioService(id = "custom-parasoft-findings", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "Given a Parasoft C/C++test findings report in the payload, this service updates the "
		+ "specified analysis profile by adding the rules from the report to the analysis profile. "
		+ "In addition, the finding schema of all projects referencing the profile are updated.")
public class ParasoftFindingDescriptorCreationService
		extends FindingDescriptorCreationServiceBase<ParasoftCppTestRule> {

	// Group name handed to the base class through getAnalysisGroupName.
	private final static String PARASOFT_ANALYZERS_ANALYSIS_GROUP = "Parasoft C/C++test";

	@Override
	protected EAnalysisTool getTool() {
		return EAnalysisTool.PARASOFT_CPP_TEST;
	}

	@Override
	protected String getAnalysisGroupName() {
		return PARASOFT_ANALYZERS_ANALYSIS_GROUP;
	}

	@Override
	protected void parseReport(String report, Map<String, ParasoftCppTestRule> rulesById) throws SolmeRioException {
		try {
			// A new parser is made for each report. Its rules are added to the caller's map, so a
			// rule id already present is overwritten by the parsed one.
			rulesById.putAll(new ParasoftCppTestRuleParser().parse(report));
		} catch (SAXException | IOException e) {
			// XML and I/O failures are wrapped so that callers only deal with the declared
			// exception type.
			throw new SolmeRioException(e);
		}
	}
}
