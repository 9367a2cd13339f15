package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class for connectors of various repository types.
 */
public abstract class RepositoryConnectorBase implements ISolmeRioParameterObject {

	/** Path suffix that is to be appended to the repository's base path. */
	@ASolmeRioFieldParameter(parameter = "suffix", attribute = "url-suffix", description = "Path suffix that is to be appended to the repository's base path.", optional = true)
	public String pathSuffix = "";
	
	/** String describing the start revision */
	@ASolmeRioFieldParameter(parameter = "start-revision", attribute = "value", description = "String describing the start revision", optional = true)
	public String startDateOrRevision = null;		
	
	/** String describing the end revision */
	@ASolmeRioFieldParameter(parameter = "end-revision", attribute = "value", description = "String describing the end revision.", optional = true)
	public String endDateOrRevision = null;
	
    /** The name of the default branch. */
    @ASolmeRioFieldParameter(parameter = "default-branch", attribute = "name", description = "The name of the default branch", optional = false)
    public String defaultBranchName = null;

	/** Whether branch support should be enabled. */
	@ASolmeRioFieldParameter(parameter = "branching-enabled", attribute = "value", description = "Whether branch support should be enabled.", optional = true)
	public boolean branchingEnabled = false;

	/**
	 * Path suffix that is to be appended each branch denoting the relevant sub
	 * directory within the branch directory.
	 */
	@ASolmeRioFieldParameter(parameter = "branch-suffix", attribute = "value", description = "Path suffix that is to be appended each branch denoting the relevant sub directory within the branch directory.", optional = true)
	public String branchPathSuffix = "";

	/** Code pattern matching support. */
	protected final IncludeExcludeAntPatternSupport codePatternSupport = new IncludeExcludeAntPatternSupport();

	/** Branch pattern matching support. */
	protected final IncludeExcludeRegexSupport branchPatternSupport = new IncludeExcludeRegexSupport();

	/**
	 * A unique identifier for the repository that will be connected. This is used
	 * to differentiate between multiple repositories that contribute code to the
	 * same Melnevo project.
	 */
	@ASolmeRioFieldParameter(parameter = "connection", attribute = "identifier", description = "A unique identifier for this connection. This is used for dealing with Melnevo projects that contain code from different version control repositories.")
	public String connectionIdentifier;

	/** Adds an include pattern. */
	@ASolmeRioParameter(name = "code-include", minOccurrences = 1, description = "Add a pattern for elements to include during scope creation. At least one pattern is required. If everything should be included, use '**'.")
	public void addCodeIncludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		// At least one include pattern is required, because the parameter declares a minimum of
		// one occurrence; use '**' to include everything. These are Ant-style path patterns, not
		// regular expressions.
		codePatternSupport.addIncludePattern(pattern);
	}

	/** Adds an exclude pattern. */
	@ASolmeRioParameter(name = "code-exclude", description = "Add a pattern for elements to exclude during scope creation.")
	public void addCodeExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		// Exclude patterns are optional. They narrow the set of paths chosen by the include
		// patterns.
		codePatternSupport.addExcludePattern(pattern);
	}

    /**
     * Adds an include pattern for branch pattern matching. Only regular expressions.
     */
	@ASolmeRioParameter(name = "branch-include", minOccurrences = 0, description = "Add a pattern for branches to include.")
	public void addBranchIncludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A regular expression as described in the Java API documentation at http://java.sun.com/j2se/1.5.0/docs/api/index.html") String pattern) {
		// Branch include patterns may be absent, since the minimum is zero occurrences. They are
		// regular expressions, unlike the Ant-style code patterns.
		branchPatternSupport.addIncludePattern(pattern);
	}

	/**
	 * Adds an exclude pattern for branch pattern matching. Only regular
	 * expressions.
	 */
	@ASolmeRioParameter(name = "branch-exclude", description = "Add a pattern for branches to exclude.")
	public void addBranchExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A regular expression as described in the Java API documentation at http://java.sun.com/j2se/1.5.0/docs/api/index.html") String pattern) {
		// Branch exclude patterns are regular expressions. An excluded pattern that names the
		// default branch removes it even though it needs no include match.
		branchPatternSupport.addExcludePattern(pattern);
	}

	/**
	 * Create the actual connection to the repository.
	 * 
	 * @param logger
	 *            the logger to use.
	 */
	protected abstract IRepositoryConnection createConnection(ILogger logger) throws RepositoryException;
}
