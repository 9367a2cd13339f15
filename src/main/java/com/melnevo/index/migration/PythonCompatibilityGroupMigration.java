package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.finding.AnalysisProfileXmlUtils;
import com.melnevo.index.migration.finding.FindingReplacement;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.python.compatibility.python2.MetaclassesCompatibilityPython2Check;
import eu.galriro.check.python.compatibility.python2.RaisingExceptionsCompatibilityPython2Check;
import eu.galriro.check.python.compatibility.python2.StandardLibraryCompatibilityPython2Check;
import eu.galriro.check.python.compatibility.python23.DivisionCompatibilityPython23Check;
import eu.galriro.check.python.compatibility.python23.StringCompatibilityPython23Check;
import eu.galriro.check.python.compatibility.python3.BacktickReprCompatibilityPython3Check;
import eu.galriro.check.python.compatibility.python3.BuiltinMethodsCompatibilityPython3Check;
import eu.galriro.check.python.compatibility.python3.CatchExceptionsCompatibilityPython3Check;
import eu.galriro.check.python.compatibility.python3.DictIterationCompatibilityPython3Check;
import eu.galriro.check.python.compatibility.python3.ExecCompatibilityPython3Check;
import eu.galriro.check.python.compatibility.python3.LongIntegersCompatibilityPython3Check;
import eu.galriro.check.python.compatibility.python3.MetaclassesCompatibilityPython3Check;
import eu.galriro.check.python.compatibility.python3.NonZeroCompatibilityPython3Check;
import eu.galriro.check.python.compatibility.python3.OctalConstantsCompatibilityPython3Check;
import eu.galriro.check.python.compatibility.python3.PrintCompatibilityPython3Check;
import eu.galriro.check.python.compatibility.python3.RaisingExceptionsCompatibilityPython3Check;
import eu.galriro.check.python.compatibility.python3.StandardLibraryCompatibilityPython3Check;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Moves the findings of the former analysis group "Python compatibility" to the groups of the Python compatibility
 * checks ("Python 2 Compatibility", "Python 3 Compatibility", "Python 2 and 3 Compatibility"), keeping their
 * enablement. The target group of a finding is the group of the check with the finding's name. Findings without such
 * a check stay in the old group.
 */
public class PythonCompatibilityGroupMigration implements IXmlMigration {

	/** Name of the former analysis group. */
	private static final String OLD_GROUP_NAME = "Python compatibility";

	/** Name of the element holding the options of a group. */
	private static final String OPTIONS_ELEMENT = "options";

	/** Name of the element holding one option. */
	private static final String ENTRY_ELEMENT = "entry";

	/** The Python compatibility checks. */
	private static final List<Class<?>> CHECK_CLASSES = List.of(MetaclassesCompatibilityPython2Check.class,
			RaisingExceptionsCompatibilityPython2Check.class, StandardLibraryCompatibilityPython2Check.class,
			DivisionCompatibilityPython23Check.class, StringCompatibilityPython23Check.class,
			BacktickReprCompatibilityPython3Check.class, BuiltinMethodsCompatibilityPython3Check.class,
			CatchExceptionsCompatibilityPython3Check.class, DictIterationCompatibilityPython3Check.class,
			ExecCompatibilityPython3Check.class, LongIntegersCompatibilityPython3Check.class,
			MetaclassesCompatibilityPython3Check.class, NonZeroCompatibilityPython3Check.class,
			OctalConstantsCompatibilityPython3Check.class, PrintCompatibilityPython3Check.class,
			RaisingExceptionsCompatibilityPython3Check.class, StandardLibraryCompatibilityPython3Check.class);

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) throws MigrationException {
		Map<String, String> groupsByCheckName = getGroupsByCheckName();
		for (Element group : AnalysisProfileXmlUtils.getAnalysisGroupElements(document, OLD_GROUP_NAME)) {
			Element options = XMLUtils.getNamedChild(group, OPTIONS_ELEMENT);
			if (options == null) {
				continue;
			}
			List<String> findingNames = new ArrayList<>();
			for (Element entry : XMLUtils.getNamedChildren(options, ENTRY_ELEMENT)) {
				findingNames.add(AnalysisProfileXmlUtils.getEntryKey(entry));
			}
			for (String findingName : findingNames) {
				String newGroup = groupsByCheckName.get(findingName);
				if (newGroup != null) {
					new FindingReplacement(findingName, OLD_GROUP_NAME, findingName, newGroup).migrate(document);
				}
			}
			if (XMLUtils.getNamedChildren(options, ENTRY_ELEMENT).isEmpty()) {
				AnalysisProfileXmlUtils.remove(group);
			}
		}
	}

	/** Returns the analysis group of each Python compatibility check by the check's name. */
	private static Map<String, String> getGroupsByCheckName() {
		Map<String, String> groups = new LinkedHashMap<>();
		for (Class<?> checkClass : CHECK_CLASSES) {
			Check check = checkClass.getAnnotation(Check.class);
			if (check != null) {
				groups.put(check.name(), check.groupName());
			}
		}
		return groups;
	}
}
