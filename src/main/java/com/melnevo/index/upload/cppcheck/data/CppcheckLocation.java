package com.melnevo.index.upload.cppcheck.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/** A location of a Cppcheck error: file and line. */
@XStreamAlias("location")
public class CppcheckLocation {

	/** The file. */
	@XStreamAsAttribute
	private String file;

	/** The file as given on the command line (older reports), if any. */
	@XStreamAsAttribute
	private String file0;

	/** The line. */
	@XStreamAsAttribute
	private int line;

	/** The column. */
	@XStreamAsAttribute
	private int column;

	/** Additional information on the location. */
	@XStreamAsAttribute
	private String info;

	/** Returns the file path. */
	public String getFile() {
		return file;
	}

	/** Returns the line (at least 1). */
	public int getLine() {
		return Math.max(1, line);
	}
}
