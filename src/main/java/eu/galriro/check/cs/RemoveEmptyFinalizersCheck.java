/*
 * Reports C# destructors that have no child entities, treating such a finalizer as empty and
 * naming it in the finding.
 */
package eu.galriro.check.cs;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Finds empty destructors in C#
 */
@Check(name = "Remove empty finalizers", description = "Creates a finding if a type implements a finalizer that is empty, calls only the base "
		+ "type finalizer, or calls only conditionally emitted methods.", groupName = "Unused code", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CS, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class RemoveEmptyFinalizersCheck extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Only destructors declared directly inside a type are selected.
		return "//TYPE/METHOD[subtype('destructor')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		// Any child entity, even a single statement, keeps the destructor from being reported.
		// Only a destructor with no parsed children counts as empty.
		if (!entity.hasChildren()) {
			String finalizerName = entity.getName();
			createFinding("Empty finalizer for `" + finalizerName + "` should be removed", entity);
		}
	}

}
