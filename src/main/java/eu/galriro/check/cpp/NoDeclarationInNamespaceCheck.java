/*
 * Selects namespace modules whose name matches an alternation of the configured prohibited
 * namespaces (by default only `std`), and getFindingMessage supplies the text reported for each
 * selected entity.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Findings for any kind of declaration in the {@link #prohibitedNamespaces}
 */
@Check(name = "Do not declare anything in restricted namespaces", description = "Any of the provided namespaces is off limits for any kind of declaration.", groupName = "Bad practice", languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoDeclarationInNamespaceCheck extends EntityFindingCheckBase {

	/** Namespaces which should not be used in any declarations */
	@CheckOption(name = "Prohibited namespaces", description = "Namespaces which should not be used in any sort of declaration.")
	private Set<String> prohibitedNamespaces = CollectionUtils.asHashSet("std");

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// The option set is read each time the selection string is built, so changes to
		// prohibitedNamespaces affect the next selection.
		return "//MODULE[subtype('namespace') and name-matches('" + getForbiddenNamespacesRegex() + "')]";
	}

	/**
	 * Builds a regex alternation matching any of the prohibited namespaces.
	 */
	private String getForbiddenNamespacesRegex() {
		// Joins the set in its iteration order, so the default {"std"} yields "(std)" and
		// {"std","boost"} yields something like "(std|boost)"; names are inserted into the regex
		// unescaped.
		return "(" + String.join("|", prohibitedNamespaces) + ")";
	}

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// Uses the matched namespace's own name, e.g. "Do not declare anything in `std`".
		return "Do not declare anything in `" + entity.getName() + "`";
	}
}
