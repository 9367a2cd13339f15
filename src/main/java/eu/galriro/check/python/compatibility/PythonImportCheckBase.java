/*
 * Reports imports of listed module names in a Python file. execute builds a map from imported
 * names to import entities out of the filtered code view, looks up every name that
 * getIncompatibleModules supplies, and creates one finding per import entity found. Each message
 * starts with the subclass's getFindingsMessagePrefix.
 */
package eu.galriro.check.python.compatibility;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.python.PythonImportExtractor;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;

public abstract class PythonImportCheckBase extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		ListMap<String, ShallowEntity> imports =
				PythonImportExtractor.extractImports(context.getRootEntity(ECodeViewOption.FILTERED));
		for (String incompatiblePackage : getIncompatibleModules()) {
			// Names that are never imported yield an empty list, so they produce no finding and
			// need no null check.
			List<ShallowEntity> importEntities = imports.getCollectionOrEmpty(incompatiblePackage);
			for (ShallowEntity importEntity : importEntities) {
				createFinding(
						getFindingsMessagePrefix() + " incompatible standard libraries `" + incompatiblePackage + "`",
						importEntity);
			}
		}
	}


	/**
	 * Goes before the fixed message text. With "Python 2", an import of sys.intern reads "Python 2
	 * incompatible standard libraries `sys.intern`".
	 */
	protected abstract String getFindingsMessagePrefix();


	protected abstract Set<String> getIncompatibleModules();
}
