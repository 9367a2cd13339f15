package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;

import java.util.Locale;
import java.util.Set;

/** Base class of checks that examine C/C++ header files only (by file extension). */
public abstract class HeaderFileCheckBase extends CheckImplementationBase {

	/** The extensions of header files. */
	private static final Set<String> HEADER_EXTENSIONS = Set.of("h", "hh", "hpp", "hxx", "h++", "inl");

	/** Checks the current element, which is a header file. */
	public abstract void executeHeaderCheck() throws CheckException;

	/** {@inheritDoc} Runs the header check for header files only. */
	@Override
	public void execute() throws CheckException {
		String path = context.getUniformPath().toLowerCase(Locale.ROOT);
		int dot = path.lastIndexOf('.');
		if (dot >= 0 && HEADER_EXTENSIONS.contains(path.substring(dot + 1))) {
			executeHeaderCheck();
		}
	}
}
