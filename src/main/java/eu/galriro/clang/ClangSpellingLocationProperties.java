package eu.galriro.clang;

/** The file, line and offset a source location is spelled at (see {@link ClangBinding#getSpellingLocationProperties}). */
public class ClangSpellingLocationProperties {

	/** The name of the file, null for a location in no file. */
	private final String file;

	/** The line (1-based). */
	private final int line;

	/** The offset in the file (in a file given in memory, its Java char offset). */
	private final int offset;

	/** Constructor. */
	public ClangSpellingLocationProperties(String file, int line, int offset) {
		this.file = file;
		this.line = line;
		this.offset = offset;
	}

	/** Returns the name of the file, null for a location in no file. */
	public String getFile() {
		return file;
	}

	/** Returns the line (1-based). */
	public int getLine() {
		return line;
	}

	/** Returns the offset in the file. */
	public int getOffset() {
		return offset;
	}
}
