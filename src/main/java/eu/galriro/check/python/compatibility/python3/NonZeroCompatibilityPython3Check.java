/*
 * Reports Python methods named __nonzero__, which Python 3 no longer uses for truth testing.
 * Unlike the token-pattern checks, it supplies no pattern. Its findings come from the entities the
 * XPath selects, each carrying the message from getFindingMessage. The annotation registers it,
 * off by default, with DESCRIPTION as its help.
 */
package eu.galriro.check.python.compatibility.python3;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

@Check(
		name = "Non zero Python 3 incompatible",
		description = NonZeroCompatibilityPython3Check.DESCRIPTION,
		groupName = "Python 3 Compatibility",
		languages = ELanguage.PYTHON,
		defaultEnablement = EFindingEnablement.OFF,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE
	)
public class NonZeroCompatibilityPython3Check extends EntityFindingCheckBase {

	/**
	 * Markdown help that shows the same class twice: once with __nonzero__ for Python 2, and once
	 * with __bool__ for both versions.
	 */
	protected static final String DESCRIPTION = 
			"```\n" + 
			"# Python 2 only:\n" + 
			"class AllOrNothing(object):\n" + 
			"    def __init__(self, l):\n" + 
			"        self.l = l\n" + 
			"    def __nonzero__(self):\n" + 
			"        return all(self.l)\n" + 
			"\n" + 
			"container = AllOrNothing([0, 100, 200])\n" + 
			"assert not bool(container)\n" + 
			"```\n" + 
			"  \n" + 
			"```\n" + 
			"# Python 2 and 3:\n" + 
			"from builtins import object\n" + 
			"\n" + 
			"class AllOrNothing(object):\n" + 
			"    def __init__(self, l):\n" + 
			"        self.l = l\n" + 
			"    def __bool__(self):\n" + 
			"        return all(self.l)\n" + 
			"\n" + 
			"container = AllOrNothing([0, 100, 200])\n" + 
			"assert not bool(container)\n" + 
			"```\n" + 
			"\n" + 
			"See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n" + 
			"\n" + 
			"[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";
	
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// The entity is not read, so every selected method gets the same message.
		return "Non zero method is not supported in Python 3";
	}

	@Override
	protected String getXPathSelectionString() {
		// Selects METHOD entities whose name matches __nonzero__. A method already renamed to
		// __bool__ is not selected.
		return "//METHOD[name-matches('__nonzero__')]";
	}
}
