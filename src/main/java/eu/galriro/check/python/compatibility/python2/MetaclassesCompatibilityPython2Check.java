/*
 * Flags class entities that contain a token spelled exactly metaclass followed by "=", which is
 * the keyword-argument form in a class header. The three overrides give the inherited pattern
 * check base its entity selection, its token pattern and its message. The message is the same for
 * every match. The DESCRIPTION constant holds the same text as the annotation's description.
 */
package eu.galriro.check.python.compatibility.python2;

import eu.galriro.check.base.EntityTokenPatternCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

@Check(name = "Metaclasses Python 2 incompatible", description = "```\n"
		+ "class BaseForm(object):\n"
		+ "    pass\n"
		+ "\n"
		+ "class FormType(type):\n"
		+ "    pass\n"
		+ "```\n"
		+ "  \n"
		+ "```\n"
		+ "# Python 2 only:\n"
		+ "class Form(BaseForm):\n"
		+ "    __metaclass__ = FormType\n"
		+ "    pass\n"
		+ "```\n"
		+ "  \n"
		+ "```\n"
		+ "# Python 3 only:\n"
		+ "class Form(BaseForm, metaclass=FormType):\n"
		+ "    pass\n"
		+ "```\n"
		+ "  \n"
		+ "```\n"
		+ "# Python 2 and 3:\n"
		+ "from six import with_metaclass\n"
		+ "# or\n"
		+ "from future.utils import with_metaclass\n"
		+ "\n"
		+ "class Form(with_metaclass(FormType, BaseForm)):\n"
		+ "    pass\n"
		+ "```\n"
		+ "\n"
		+ "See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n"
		+ "\n"
		+ "[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)",
		groupName = "Python 2 Compatibility", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.PYTHON,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
/**
 * Creates findings when a metaclasses is used in an incompatible way.
 */
public class MetaclassesCompatibilityPython2Check extends EntityTokenPatternCheckBase {

	/**
	 * Public so other code can compare against the exact message text.
	 */
	public static final String FINDING_MESSAGE = "Metaclasses are used in an incompatible way";

	protected static final String DESCRIPTION = "```\n" +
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

	/** {@inheritDoc} */
	@Override
	protected TokenPattern getFindingPattern() {
		// The anchors require the whole token text to be metaclass. So "class Form(BaseForm,
		// metaclass=FormType):" matches, while "__metaclass__ = FormType" does not, because its
		// name token has extra characters. The EQ must follow directly, so a bare use of the name,
		// such as print(metaclass), is not matched.
		return new TokenPattern()
				.regex("^metaclass$").group(0)
 				.sequence(ETokenType.EQ);
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The matched tokens are ignored, so every finding carries the constant message.
		return FINDING_MESSAGE;
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Only entities of subtype class are searched, so a metaclass= keyword outside a class
		// entity, such as in a module-level function call, is not reported.
		return "//TYPE[subtype('class')]";
	}

}
