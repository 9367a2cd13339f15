/*
 * Reports imports of underscore-prefixed members in Python files. `PythonImportExtractor` groups
 * the import entities of the filtered root entity by their import text. Each group whose text
 * contains a dot followed by an underscore produces one finding per import entity in that group.
 */
package eu.galriro.check.python;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * Private members should not be imported.
 *
 */
@Check(name = "Do not import private members", description = "Private members prefixed with an underscore should not be imported.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotImportPrivateMembers extends CheckImplementationBase {

	// A dot directly followed by an underscore: `pkg._mod` matches, but `_mod` on its own (no dot)
	// and `pkg.mod_x` do not.
	private static final Pattern PRIVATE_IMPORT_PATTERN = Pattern.compile("\\._");

	@Override
	public void execute() throws CheckException {
		ListMap<String, ShallowEntity> imports = PythonImportExtractor
				.extractImports(context.getRootEntity(ECodeViewOption.FILTERED));
		// Each entry pairs one import text with all entities that import it.
		for (Map.Entry<String, List<ShallowEntity>> importEntry : imports) {
			createFindingsForPrivateImports(importEntry);
		}
	}

	private void createFindingsForPrivateImports(Map.Entry<String, List<ShallowEntity>> importEntry)
			throws CheckException {
		String importStatement = importEntry.getKey();
		// `find` searches anywhere in the text, so `a._b.c` is reported as well.
		if (PRIVATE_IMPORT_PATTERN.matcher(importStatement).find()) {
			for (ShallowEntity importEntity : importEntry.getValue()) {
				// The same import written twice gives two findings, one on each entity.
				createFinding("Do not import private member `" + importStatement + "`", importEntity);
			}
		}
	}
}
