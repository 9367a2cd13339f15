package eu.galriro.clang;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/** libclang's {@code CXUnsavedFile}: the content of a file given in memory instead of on disk. */
@FieldOrder({ "Filename", "Contents", "Length" })
public class CXUnsavedFile extends Structure {

	/** The name of the file. */
	public String Filename;

	/** The content of the file. */
	public String Contents;

	/** The length of the content. */
	public NativeLong Length = new NativeLong(0);

	/** Sets the name of the file. */
	public void setFilename(String filename) {
		Filename = filename;
	}

	/** Sets the content of the file. */
	public void setContents(String contents) {
		Contents = contents;
	}

	/** Sets the length of the content. */
	public void setLength(long length) {
		Length = new NativeLong(length);
	}
}
