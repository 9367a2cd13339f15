/*
 * Flags the Python 2 way of setting a metaclass, an assignment to __metaclass__, by searching
 * attribute entities. It gives its base class an XPath, a token pattern and a message. The
 * annotation registers it, off by default, with DESCRIPTION as its help.
 */
package eu.galriro.check.python.compatibility.python3;

import eu.galriro.check.base.EntityTokenPatternCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

@Check(
		name = "Metaclasses Python 3 incompatible",
		description = MetaclassesCompatibilityPython3Check.DESCRIPTION,
		groupName = "Python 3 Compatibility",
		languages = ELanguage.PYTHON,
		defaultEnablement = EFindingEnablement.OFF,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE
	)
public class MetaclassesCompatibilityPython3Check extends EntityTokenPatternCheckBase {

	/**
	 * Markdown help that first sets up BaseForm and FormType. It then contrasts the Python 2
	 * __metaclass__ attribute, the Python 3 metaclass= keyword, and the with_metaclass helper that
	 * works on both.
	 */
	protected static final String DESCRIPTION = 
			"```\n" + 
			"class BaseForm(object):\n" + 
			"    pass\n" + 
			"\n" + 
			"class FormType(type):\n" + 
			"    pass\n" + 
			"```\n" + 
			"  \n" + 
			"```\n" + 
			"# Python 2 only:\n" + 
			"class Form(BaseForm):\n" + 
			"    __metaclass__ = FormType\n" + 
			"    pass\n" + 
			"```\n" + 
			"  \n" + 
			"```\n" + 
			"# Python 3 only:\n" + 
			"class Form(BaseForm, metaclass=FormType):\n" + 
			"    pass\n" + 
			"```\n" + 
			"  \n" + 
			"```\n" + 
			"# Python 2 and 3:\n" + 
			"from six import with_metaclass\n" + 
			"# or\n" + 
			"from future.utils import with_metaclass\n" + 
			"\n" + 
			"class Form(with_metaclass(FormType, BaseForm)):\n" + 
			"    pass\n" + 
			"```\n" + 
			"\n" + 
			"See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n" + 
			"\n" + 
			"[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";
	
	@Override
	protected TokenPattern getFindingPattern() {
		// Matches a token whose text is exactly __metaclass__ followed by an equals token, so
		// reading the name without assigning to it is not reported. The equals sign is chained
		// after group(0).
		return new TokenPattern().regex("^__metaclass__$").group(0).sequence(ETokenType.EQ);
	}

	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The tokens argument is not read, so each match reports the same message.
		return "Metaclasses are used in an incompatible way";
	}

	@Override
	protected String getXPathSelectionString() {
		// Only ATTRIBUTE entities are searched. A __metaclass__ = line parsed as any other entity
		// type is not reported.
		return "//ATTRIBUTE";
	}

}
