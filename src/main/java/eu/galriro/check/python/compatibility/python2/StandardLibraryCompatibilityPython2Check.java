/*
 * Supplies a fixed set of dotted standard-library names for the import base to report, with the
 * prefix "Python 2" in each finding message.
 */
package eu.galriro.check.python.compatibility.python2;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.python.compatibility.PythonImportCheckBase;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

@Check(name = "Using Python 2 incompatible standard libraries",
		description = "\nSee also [Cheat Sheet: Writing Python 2-3 compatible code]"
				+ "(http://python-future.org/compatible_idioms.html)"
				+ "\n\n[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia]"
				+ "(https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)",
		groupName = "Python 2 Compatibility", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.PYTHON,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class StandardLibraryCompatibilityPython2Check extends PythonImportCheckBase {

	/**
	 * Filled once in the static block. getIncompatibleModules returns this same mutable instance
	 * rather than a copy. A name leads to a finding only when it equals an extracted import key
	 * exactly.
	 */
	private static final Set<String> INCOMPATIBLE_MODULES = new HashSet<>();

	static {
		// Each group goes through asHashSet and then addAll. Duplicates would collapse, and
		// iteration order, which sets the order of lookups, follows the HashSet.
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("collections.UserDict", "collections.UserList",
				"collections.UserString"));
		INCOMPATIBLE_MODULES
				.addAll(CollectionUtils.asHashSet("itertools.filterfalse", "itertools.zip_longest"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("sys.intern"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("urllib.parse.urlparse",
				"urllib.parse.urlencode", "urllib.request.urlopen", "urllib.request.Request", "urllib.error.HTTPError"));
	}


	@Override
	protected String getFindingsMessagePrefix() {
		// Produces messages such as "Python 2 incompatible standard libraries
		// `urllib.parse.urlparse`".
		return "Python 2";
	}


	@Override
	protected Set<String> getIncompatibleModules() {
		return INCOMPATIBLE_MODULES;
	}

}
