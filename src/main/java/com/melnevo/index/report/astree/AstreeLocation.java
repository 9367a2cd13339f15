/*
 * Models a source location from the report with two sets of fields taken from attributes: a p_ set
 * of file id and line/column range, and an o_ set of file id and line range. Numeric attributes
 * become an Integer, or null when absent, and the getters wrap them in Optional so callers test
 * for presence. The parser matches locations to alarms by id and to files through getFileId.
 */
package com.melnevo.index.report.astree;

import java.util.Optional;

import org.xml.sax.Attributes;

public class AstreeLocation extends AstreeElementBase {

	private final String pFile;
	private final Integer pStartLine;
	private final Integer pStartCol;
	private final Integer pEndLine;
	private final Integer pEndCol;
	private final String oFile;
	private final Integer oStartLine;
	private final Integer oEndLine;

	public AstreeLocation(Attributes attributes) {
		super(attributes);
		pFile = attributes.getValue("p_file");
		pStartLine = getIntegerValue(attributes, "p_start_line");
		pStartCol = getIntegerValue(attributes, "p_start_col");
		pEndLine = getIntegerValue(attributes, "p_end_line");
		pEndCol = getIntegerValue(attributes, "p_end_col");
		oFile = attributes.getValue("o_file");
		oStartLine = getIntegerValue(attributes, "o_start_line");
		oEndLine = getIntegerValue(attributes, "o_end_line");
	}

	/**
	 * An absent attribute maps to null; a present but non-numeric value makes Integer.parseInt
	 * throw NumberFormatException, which aborts the parse.
	 */
	private static Integer getIntegerValue(Attributes attributes, String qName) {
		String value = attributes.getValue(qName);
		if (value != null) {
			return Integer.parseInt(value);
		}
		return null;
	}

	/**
	 * Prefers the o_file id and falls back to p_file only when o_file is missing; for example,
	 * p_file "3" with no o_file gives "3".
	 */
	public String getFileId() {
		if (oFile == null) {
			return pFile;
		}
		return oFile;
	}

	public String getpFile() {
		return pFile;
	}

	public Optional<Integer> getpStartCol() {
		return Optional.ofNullable(pStartCol);
	}

	public Optional<Integer> getpEndLine() {
		return Optional.ofNullable(pEndLine);
	}

	public Optional<Integer> getpEndCol() {
		return Optional.ofNullable(pEndCol);
	}

	public String getOFile() {
		return oFile;
	}

	public Optional<Integer> getoStartLine() {
		return Optional.ofNullable(oStartLine);
	}

	public Optional<Integer> getoEndLine() {
		return Optional.ofNullable(oEndLine);
	}

	@Override
	public String toString() {
		return "AstreeLocation [id=" + getId() + ", pFile=" + pFile + ", pStartLine=" + pStartLine + ", pStartCol="
				+ pStartCol + ", pEndLine=" + pEndLine + ", pEndCol=" + pEndCol + ", oFile=" + oFile + ", oStartLine="
				+ oStartLine + ", oEndLine=" + oEndLine + "]";
	}

}
