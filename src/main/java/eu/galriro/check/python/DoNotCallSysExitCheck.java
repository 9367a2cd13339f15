/*
 * Reports `sys.exit` calls in Python statements, except those inside a main method. For each
 * statement, `processEntity` asks `PythonMainMethodUtils` whether the statement lies in a main
 * method, passing a cache owned by this check. For statements outside a main method it lets the
 * base class's `checkEntity` search for the token texts `sys`, `.` and `exit`. The cache is
 * emptied at the start of every run.
 */
package eu.galriro.check.python;

import eu.galriro.check.base.TokenTextSequenceCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Check that prevents the use of sys.exit(0).
 *
 */
@Check(name = "Do not call sys.exit()", description = DoNotCallSysExitCheck.DESCRIPTION, groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotCallSysExitCheck extends TokenTextSequenceCheckBase {

	/** Check description. */
	protected static final String DESCRIPTION = "As a rule of thumb, Python functions should hardly directly terminate the application. Prefer throwing an exception (SystemExit if necessary), so that the caller at least has a chance to appropriately handle it.\n"
			+ "\n"
			+ "Mind that the caller might be a C- or Java-program containing a Python interpreter. In such case the `sys.exit(0)` will terminate the whole application, potentially causing data loss or inconsistent states.\n"
			+ "\n" + "```\n" + "# good example:\n" + "if not foo:\n" + "    raise AssertionError( '...' )\n"
			+ "# bad example:\n" + "if not foo:\n" + "    sys.exit(-1)\n" + "```";

	// Matched as consecutive token texts, so only the qualified form `sys.exit` is found; a bare
	// `exit()` after `from sys import exit` does not match.
	private static final String[] SYS_EXIT_TOKEN_TEXT = { "sys", ".", "exit" };

	// Filled in by `PythonMainMethodUtils.isInMainMethod` and reused across the statements of one
	// run.
	private final Map<Integer, Boolean> entityInMainCache = new HashMap<>();

	@Override
	public void execute() throws CheckException {
		// Cleared before each run so that entries computed for an earlier file are not reused.
		entityInMainCache.clear();
		super.execute();
	}

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Statements inside a main method are exempt; all other statements are searched for the
		// sequence.
		if (!isInMainMethod(entity)) {
			checkEntity(entity, "Prefer throwing exceptions over `sys.exit()` within the code", SYS_EXIT_TOKEN_TEXT);
		}
	}

	private boolean isInMainMethod(ShallowEntity entity) {
		return PythonMainMethodUtils.isInMainMethod(entity, entityInMainCache);
	}
}
