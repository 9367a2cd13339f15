/*
 * Selects classes, and optionally final classes and structs, through an XPath string built from
 * two options. Then for each one it looks up its destructor methods and declarations. A type
 * without any destructor gets a finding on its first line. Each destructor that is neither virtual
 * nor carries the override keyword gets its own finding.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

import java.util.List;

/**
 * Issues a finding on destructors of a class, not declared as virtual.
 */
@Check(name = "Missing virtual destructor", description = "If a class has no virtual destructor and some other class inherits from it, this can lead to memory not being freed correctly.", groupName = "Correctness", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class VirtualDestructorCheck extends EntityCheckBase {

	/** Should explicitly final classes be handled as findings? */
	@CheckOption(name = "Include final classes", description = "Reports final classes that have no virtual destructor as finding.")
	private boolean includeFinalClasses = false;

	/** Option that enables to report structs that have no virtual destructor as findings */
	@CheckOption(name = "Include structs", description = "Reports structs that have no virtual destructor as finding.")
	private boolean includeStructs = false;

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// With both options false this traces to "//TYPE[(subtype('class')and
		// not(modifiers('final')))]"; the parentheses keep the final-class filter from applying to
		// structs.
		StringBuilder selection = new StringBuilder("//TYPE[(subtype('class')");
		if (!includeFinalClasses) {
			selection.append("and not(modifiers('final'))");
		}
		selection.append(")");
		// With includeStructs true the result ends in ")or subtype('struct')]", so structs are
		// selected whether or not they are final.
		if (includeStructs) {
			selection.append("or subtype('struct')");
		}
		selection.append("]");
		return selection.toString();
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<ShallowEntity> destructors = select(entity,
				"METHOD[subtype('destructor') or subtype('destructor declaration')]");
		// An empty list also means the loop below does nothing, so this is the only finding for
		// such a type.
		if (destructors.isEmpty()) {
			createFindingOnFirstLine("Class `" + entity.getName() + "` should have destructor", entity);
		}
		for (ShallowEntity destructor : destructors) {
			// Virtual destructors never produce a finding.
			if (CppLanguageFeatureParser.isVirtual(destructor)) {
				continue;
			}
			// isOverride is true only when no override token is present, so destructors marked
			// override are skipped.
			if (isOverride(destructor)) {
				createFindingOnFirstLine("Non-virtual destructor in `" + destructor.getName() + "`", destructor);
			}
		}
	}

	/**
	 * Returns true if the destructor is not marked with the override keyword.
	 */
	private static boolean isOverride(ShallowEntity destructor) {
		// Only the destructor's own start tokens are searched, not tokens of nested entities.
		return !TokenStreamUtils.containsAny(destructor.ownStartTokens(), ETokenType.OVERRIDE);
	}
}
