package com.melnevo.index.upload.cppcheck.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * A Cppcheck XML report (format version 2, <code>cppcheck --xml</code>): the
 * <code>results</code> element with the <code>errors</code> list, read with XStream.
 */
@XStreamAlias("results")
public class CppcheckResults {

	/** The report format version. */
	@XStreamAsAttribute
	private String version;

	/** The Cppcheck version element (ignored content). */
	@XStreamAlias("cppcheck")
	private CppcheckVersion cppcheck;

	/** The reported errors. */
	@XStreamAlias("errors")
	private List<CppcheckError> errors;

	/** Returns the errors (empty if none). */
	public List<CppcheckError> getErrors() {
		if (errors == null) {
			return new ArrayList<>();
		}
		return errors;
	}

	/** The element naming the Cppcheck version. */
	public static class CppcheckVersion {

		/** The Cppcheck version. */
		@XStreamAsAttribute
		private String version;
	}
}
