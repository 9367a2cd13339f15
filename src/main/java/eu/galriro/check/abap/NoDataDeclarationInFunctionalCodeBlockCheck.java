/*
 * Reports data declarations that lie outside global, local and class scope. The XPath query
 * selects STATEMENT and ATTRIBUTE entities, and filterEntities keeps those whose subtype is a
 * declaration keyword. processEntity asks AbapCheckUtils for the three scope tests and creates a
 * finding only when all three fail.
 */
package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This check is for searching data declarations in functional code blocks,
 * i.e. data declarations outside of global, local or class scope.
 */
@Check(name = "No data declarations in functional code blocks",
		   description = "Data declarations should not be placed in functional code blocks.",
		   groupName = "Bad practice",
		   languages = { ELanguage.ABAP },
		   parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NoDataDeclarationInFunctionalCodeBlockCheck extends EntityCheckBase {

	/** Declaration types forbidden inside functional code blocks. */
	private static final Set<String> DATA_DECLARATION_TYPES = CollectionUtils.asHashSet("class-data", "constants", "data",
			"field-groups", "field-symbols", "parameters", "ranges", "select-options", "statics", "types");

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Both entity kinds are collected, and the subtype set alone decides which of them count
		// as declarations.
		return "//STATEMENT | //ATTRIBUTE";
	}

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> filterEntities(List<ShallowEntity> entities) {
		// The subtype must equal one of the set entries exactly, for example "field-symbols".
		return CollectionUtils.filter(entities, e -> DATA_DECLARATION_TYPES.contains(e.getSubtype()));
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity dataDeclarationEntity) throws CheckException {
		boolean isGlobal = AbapCheckUtils.isEntityWithinGlobalScope(dataDeclarationEntity);
		boolean isLocal = AbapCheckUtils.isEntityWithinLocalValidScope(dataDeclarationEntity);
		boolean isClass = AbapCheckUtils.isEntityWithinClassScope(dataDeclarationEntity);

		// Being inside any one of the three scopes is enough to exempt a declaration.
		if (!isGlobal && !isLocal && !isClass) {
			createFinding("Data declaration in functional code block is forbidden.", dataDeclarationEntity);
		}
	}

}
