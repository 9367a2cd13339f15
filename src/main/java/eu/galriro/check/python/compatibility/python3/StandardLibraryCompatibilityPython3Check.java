/*
 * Reports imports of Python 2 modules and members that were renamed or removed in Python 3. The
 * base class does the import matching; this class only supplies the set of names to look for and a
 * message prefix. The set is built once in a static block when the class loads and is shared by
 * all instances. Entries are either bare module names such as "httplib" or dotted module.member
 * names such as "urllib2.urlopen".
 */
package eu.galriro.check.python.compatibility.python3;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.python.compatibility.PythonImportCheckBase;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Finds compatibility issues for standard libraries.
 */
@Check(name = "Using Python 3 incompatible standard libraries", description = ""
		+ "\n" + "See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n"
		+ "\n"
		+ "[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)",
		groupName = "Python 3 Compatibility", languages = ELanguage.PYTHON, defaultEnablement = EFindingEnablement.OFF, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class StandardLibraryCompatibilityPython3Check extends PythonImportCheckBase {

	/** Python libraries that are not compatible with Python 3. */
	private static final Set<String> INCOMPATIBLE_MODULES = new HashSet<String>();

	static {
		// Each addAll adds one related group, so a new group can be added as one more line; the
		// set drops duplicates.
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("anydbm", "whichdb", "dbm", "dumbdbm", "gdbm"));
		// From here on, many entries name a single member rather than a whole module, so only that
		// member is reported, not every use of the module.
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("commands.getoutput", "commands.getstatusoutput"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("StringIO.StringIO", "cStringIO.StringIO"));
		INCOMPATIBLE_MODULES.addAll(
				CollectionUtils.asHashSet("httplib", "Cookie", "cookielib", "BaseHTTPServer", "SimpleHTTPServer", "CGIHttpServer"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("DocXMLRPCServer", "SimpleXMLRPCServer", "xmlrpclib"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("htmlentitydefs.codepoint2name", "htmlentitydefs.entitydefs",
				"htmlentitydefs.name2codepoint"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("HTMLParser.HTMLParser"));
		INCOMPATIBLE_MODULES.addAll(
				CollectionUtils.asHashSet("urlparse.urlparse", "urllib.urlencode", "urllib2.urlopen", "urllib2.Request", "urllib2.HTTPError"));
		// The empty trailing comment keeps the long argument list on its own line when formatting.
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet(//
				"Tkinter", "Dialog", "FileDialog", "ScrolledText", "SimpleDialog", "Tix", "Tkconstants", "Tkdnd",
				"tkColorChooser", "tkCommonDialog", "tkFileDialog", "tkFont", "tkMessageBox", "tkSimpleDialog", "ttk"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("SocketServer"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("copy_reg"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("ConfigParser.ConfigParser"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("Queue.Queue", "Queue.heapq", "Queue.deque"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("repr.aRepr", "repr.repr"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("UserDict.UserDict", "UserList.UserList", "UserString.UserString"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("itertools.ifilterfalse", "itertools.izip_longest", "itertools.imap",
				"itertools.izip", "itertools.ifilter"));
	}

	// Returns a constant; how the base class puts it into finding messages is decided there.
	@Override
	protected String getFindingsMessagePrefix() {
		return "Python 3";
	}

	// Returns the shared static set itself, not a copy, so any change made through the result
	// affects every instance of this check.
	@Override
	protected Set<String> getIncompatibleModules() {
		return INCOMPATIBLE_MODULES;
	}

}
