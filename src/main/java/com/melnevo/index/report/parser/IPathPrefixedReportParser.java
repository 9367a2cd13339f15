package com.melnevo.index.report.parser;

import java.util.Optional;

/**
 * A report parser whose reports do not contain the full paths of their entries (e.g. test reports
 * that know only class and test names) and which therefore accepts a path prefix to prepend to
 * them.
 */
public interface IPathPrefixedReportParser extends IReportParser {

	/** Sets the prefix prepended to the paths of the parsed entries; empty for none. */
	void setPathPrefix(Optional<String> pathPrefix);
}
