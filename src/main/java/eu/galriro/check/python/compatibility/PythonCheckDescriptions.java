/*
 * Holds Markdown text shared by the Python 2/3 compatibility checks: each constant pairs a
 * version-specific idiom with its portable form in fenced code blocks. Blocks are separated by
 * "```\n  \n", a closing fence followed by a whitespace-only line, which Markdown treats as a
 * blank line.
 */
package eu.galriro.check.python.compatibility;

/**
 * Descriptions used by multiple python compatibility checks.
 */
public class PythonCheckDescriptions {

	public static final String COPY_RIGHT_SUFFIX = "\nSee also [Cheat Sheet: Writing Python 2-3 compatible code]"
			+ "(http://python-future.org/compatible_idioms.html)\n\n"
			+ "[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia]"

			+ "(https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

	/**
	 * Covers four print forms in order: a single argument, several arguments, redirection to
	 * standard error and the trailing comma that suppresses the newline. Each Python 2 block is
	 * followed by its portable counterpart. Every portable form that needs the future import shows
	 * it, because without it Python 2 would read print('Hello', 'Guido') as printing a tuple.
	 */
	public static final String PRINT = 
			"```\n# Python 2 only:\nprint 'Hello'\n```\n  \n" +

					"```\n# Python 2 and 3:\nprint('Hello')\n```\n  \n" +

					"To print multiple strings, import ``print_function`` to prevent Py2 from interpreting it as a tuple:\n" +

					"```\n# Python 2 only:\nprint 'Hello', 'Guido'\n```\n  \n" +

					"```\n# Python 2 and 3:\nfrom __future__ import print_function    # (at top of module)\n" +
					"\nprint('Hello', 'Guido')\n```\n  \n" +

					"```\n# Python 2 only:\nprint >> sys.stderr, 'Hello'\n```\n  \n" +

					"```\n# Python 2 and 3:\nfrom __future__ import print_function\n" +
					"\nprint('Hello', file=sys.stderr)\n```\n  \n" +

					"```\n# Python 2 only:\nprint 'Hello',\n```\n  \n" +

					"```\n# Python 2 and 3:\nfrom __future__ import print_function\n" +
					"\nprint('Hello', end='')\n```\n  \n";

	/**
	 * Escaped quotes such as \" become plain double quotes in the rendered Python snippets. The
	 * text runs through three topics, each with its own introductory line: plain raising, raising
	 * with a traceback, and exception chaining. The chaining part is built from a shared setup
	 * block, a Python 3 only class, a portable class and a test block, in that order.
	 */
	public static final String RAISING_EXCEPTIONS =
			"```\n# Python 2 only:\nraise ValueError, \"dodgy value\"\n```\n  \n" +

					"```\n# Python 2 and 3:\nraise ValueError(\"dodgy value\")\n```\n  \n" +

					"Raising exceptions with a traceback:\n" +

					"```\n# Python 2 only:\ntraceback = sys.exc_info()[2]\n" +
					"raise ValueError, \"dodgy value\", traceback\n```\n  \n" +

					"```\n# Python 3 only:\nraise ValueError(\"dodgy value\").with_traceback()\n```\n  \n" +

					"```\n# Python 2 and 3: option 1\nfrom six import reraise as raise_\n" +
					"# or\nfrom future.utils import raise_\n" +
					"\ntraceback = sys.exc_info()[2]\nraise_(ValueError, \"dodgy value\", traceback)\n```\n  \n" +

					"```\n# Python 2 and 3: option 2\nfrom future.utils import raise_with_traceback\n" +
					"\nraise_with_traceback(ValueError(\"dodgy value\"))\n```\n  \n" +

					"Exception chaining (PEP 3134):\n" +

					"```\n# Setup:\nclass DatabaseError(Exception):\n    pass\n```\n  \n" +

					"```\n# Python 3 only\nclass FileDatabase:\n    def __init__(self, filename):\n" +
					"        try:\n            self.file = open(filename)\n        except IOError as exc:\n" +
					"            raise DatabaseError('failed to open') from exc\n```\n  \n" +

					"```\n# Python 2 and 3:\nfrom future.utils import raise_from\n" +
					"\nclass FileDatabase:\n    def __init__(self, filename):\n" +
					"        try:\n            self.file = open(filename)\n        except IOError as exc:\n" +
					"            raise_from(DatabaseError('failed to open'), exc)\n```\n  \n" +

					"```\n# Testing the above:\ntry:\n    fd = FileDatabase('non_existent_file.txt')\n" +
					"except Exception as e:\n" +
					"    assert isinstance(e.__cause__, IOError)# FileNotFoundError on Py3.3+ inherits from IOError\n" +
					"```\n  \n";

	/**
	 * Shortest description, with only one pair of blocks: the comma form of except against the
	 * "as" form that works on both versions.
	 */
	public static final String CATCHING_EXCEPTIONS =
			"```\n# Python 2 only:\ntry:\n    ...\nexcept ValueError, e:\n    ...\n```\n  \n" +

					"```\n# Python 2 and 3:\ntry:\n    ...\nexcept ValueError as e:\n    ...\n```\n  \n";

	/**
	 * Split into three headed sections: integer division, true division and old division. For
	 * example, the first pair contrasts 2 / 3 == 0 on Python 2 with 2 // 3 == 0, which holds on
	 * both versions.
	 */
	public static final String DIVISION =
			"Integer division (rounding down):\n" +

					"```\n# Python 2 only:\nassert 2 / 3 == 0\n```\n  \n" +

					"```\n# Python 2 and 3:\nassert 2 // 3 == 0\n```\n  \n" +

					"\"True division\" (float division):\n" +

					"```\n# Python 3 only:\nassert 3 / 2 == 1.5\n```\n  \n" +

					"```\n# Python 2 and 3:\nfrom __future__ import division    # (at top of module)\n" +
					"\nassert 3 / 2 == 1.5\n```\n  \n" +

					"\"Old division\" (i.e. compatible with Py2 behaviour):\n" +

					"```\n# Python 2 only:\na = b / c            # with any types\n```\n  \n" +

					"```\n# Python 2 and 3:\nfrom past.utils import old_div\n" +
					"\na = old_div(b, c)    # always same as / on Py2\n```\n  \n";

	/**
	 * Unlike most constants, the introductory sentence is followed directly by a fence without a
	 * blank line. The last block packs four variants into one fence, separated only by blank lines
	 * inside the code, so they render as a single code listing.
	 */
	public static final String LONG_INTEGERS =
			"Short integers are gone in Python 3 and ``long`` has become ``int`` (without the trailing ``L`` in the ``repr``).\n" +

					"```\n# Python 2 only\nk = 9223372036854775808L\n\n# Python 2 and 3:\nk = 9223372036854775808\n```\n  \n" +

					"```\n# Python 2 only\nbigint = 1L\n\n# Python 2 and 3\nfrom builtins import int\nbigint = int(1)\n```\n  \n" +

					"To test whether a value is an integer (of any kind):\n" +

					"```\n# Python 2 only:\nif isinstance(x, (int, long)):\n    ...\n" +

					"\n# Python 3 only:\nif isinstance(x, int):\n    ...\n" +

					"\n# Python 2 and 3: option 1\nfrom builtins import int    # subclass of long on Py2\n" +
					"\nif isinstance(x, int):             # matches both int and long on Py2\n    ...\n" +

					"\n# Python 2 and 3: option 2\nfrom past.builtins import long\n" +
					"\nif isinstance(x, (int, long)):\n    ...\n```\n  \n";

	/**
	 * Two one-line blocks, each with the version note as a trailing Python comment rather than a
	 * heading comment.
	 */
	public static final String OCTAL_CONSTANTS =
			"```\n0644     # Python 2 only\n```\n  \n" +

					"```\n0o644    # Python 2 and 3\n```\n  \n";

	/**
	 * Starts with a setup block defining the base class and metaclass that the three following
	 * variants use. It ends with a bare closing fence and no whitespace line, so when the suffix
	 * is appended its leading newline supplies the blank line.
	 */
	public static final String METACLASSES =
			"```\nclass BaseForm(object):\n    pass\n\nclass FormType(type):\n    pass\n```\n  \n" +

					"```\n# Python 2 only:\nclass Form(BaseForm):\n    __metaclass__ = FormType\n    pass" +

					"\n```\n  \n" +

					"```\n# Python 3 only:\nclass Form(BaseForm, metaclass=FormType):\n    pass\n```\n  \n" +

					"```\n# Python 2 and 3:\nfrom six import with_metaclass\n# or\nfrom future.utils import with_metaclass" +
					"\n\nclass Form(with_metaclass(FormType, BaseForm)):\n    pass\n" +   "```\n";

	/**
	 * The doubled backslash yields a literal backslash-n in the rendered snippet, so the Python
	 * code shows an escape sequence instead of a real line break. The non-ASCII characters require
	 * the Java source to be compiled with an encoding that can represent them. The text ends with
	 * a prose sentence rather than a fence.
	 */
	public static final String UNICODE_TEXT_STRING_LITERALS =
			"If you are upgrading an existing Python 2 codebase, it may be preferable to mark up all string literals as unicode explicitly with ``u`` prefixes:\n" +

					"```\n# Python 2 only\ns1 = 'The Zen of Python'\ns2 = u'きたないのよりきれいな方がいい\\n'\n\n" +
					"# Python 2 and 3\ns1 = u'The Zen of Python'\ns2 = u'きたないのよりきれいな方がいい\\n'\n```\n  \n" +

					"The ``futurize`` and ``python-modernize`` tools do not currently offer an option to do this automatically.\n" +

					"If you are writing code for a new project or new codebase, you can use this idiom to make all string literals in a module unicode strings:\n" +

					"```\n# Python 2 and 3\nfrom __future__ import unicode_literals    # at top of module\n" +
					"\ns1 = 'The Zen of Python'\ns2 = 'きたないのよりきれいな方がいい\\n'\n```\n  \n" +
					"See http://python-future.org/unicode_literals.html for more discussion on which style to use.\n";

	/**
	 * Opens with a shared dictionary definition that every later snippet iterates over. After that
	 * come three headed groups for keys, values and items, each listing a Python 2 only block
	 * before one or more portable options.
	 */
	public static final String ITERATING_THROUGH_DICT_KEYS_VALUES_ITEMS =
			"```\nheights = {'Fred': 175, 'Anne': 166, 'Joe': 192}\n```\n  \n" +

					"Iterable dict keys:\n" +

					"```\n# Python 2 only:\nfor key in heights.iterkeys():\n    ...\n```\n  \n" +

					"```\n# Python 2 and 3:\nfor key in heights:\n    ...\n```\n  \n" +

					"Iterable dict values:\n" +

					"```\n# Python 2 only:\nfor value in heights.itervalues():\n    ...\n```\n  \n" +

					"```\n# Idiomatic Python 3\nfor value in heights.values():    # extra memory overhead on Py2\n    ...\n```\n  \n" +

					"```\n# Python 2 and 3: option 1\nfrom builtins import dict\n" +
					"\nheights = dict(Fred=175, Anne=166, Joe=192)\n" +
					"for key in heights.values():    # efficient on Py2 and Py3\n    ...\n```\n  \n" +

					"```\n# Python 2 and 3: option 2\nfrom builtins import itervalues\n" +
					"# or\nfrom six import itervalues\n" +
					"\nfor key in itervalues(heights):\n    ...\n```\n  \n" +

					"Iterable dict items:\n" +

					"```\n# Python 2 only:\nfor (key, value) in heights.iteritems():\n    ...\n```\n  \n" +

					"```\n# Python 2 and 3: option 1\nfor (key, value) in heights.items():    # inefficient on Py2    " +
					"\n    ...\n```\n  \n" +

					"```\n# Python 2 and 3: option 2\nfrom future.utils import viewitems\n" +
					"\nfor (key, value) in viewitems(heights):   # also behaves like a set\n    ...\n```\n  \n" +

					"```\n# Python 2 and 3: option 3\nfrom future.utils import iteritems\n" +
					"# or\nfrom six import iteritems\n" +
					"\nfor (key, value) in iteritems(heights):\n    ...\n```\n  \n";

	/**
	 * Both blocks build the same container from [0, 100, 200] and assert that it is falsy, since
	 * all() is false when a zero is present. Only the truth-method name differs between the two
	 * versions.
	 */
	public static final String CUSTOM_NONZERO_VS_BOOL_METHOD =
			"```\n# Python 2 only:\nclass AllOrNothing(object):\n    def __init__(self, l):\n" +
					"        self.l = l\n    def __nonzero__(self):\n        return all(self.l)\n" +
					"\ncontainer = AllOrNothing([0, 100, 200])\nassert not bool(container)" +
					"\n```\n  \n" +

					"```\n# Python 2 and 3:\nfrom builtins import object\n\nclass AllOrNothing(object):" +
					"\n    def __init__(self, l):\n        self.l = l\n    def __bool__(self):" +
					"\n        return all(self.l)\n" +
					"\ncontainer = AllOrNothing([0, 100, 200])\nassert not bool(container)" +
					"\n```\n";

	/**
	 * Pairs three exec forms: no namespace, a globals mapping, and both globals and locals. Each
	 * pair shares one fence, and the text ends with a prose caveat instead of a code block.
	 */
	public static final String EXEC =
			"```\n# Python 2 only:\nexec 'x = 10'\n\n# Python 2 and 3:\nexec('x = 10')\n```\n  \n" +

					"```\n# Python 2 only:\ng = globals()\nexec 'x = 10' in g\n\n# Python 2 and 3:" +
					"\ng = globals()\nexec('x = 10', g)\n```\n  \n" +

					"```\n# Python 2 only:\nl = locals()\nexec 'x = 10' in g, l\n\n# Python 2 and 3:\nexec('x = 10', g, l)\n```\n  \n" +

					"But note that Py3's `exec()` is less powerful (and less dangerous) than Py2's `exec` statement.\n";

}
