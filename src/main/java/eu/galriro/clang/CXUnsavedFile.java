package eu.galriro.clang;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

import java.nio.charset.StandardCharsets;

/**
 * libclang's {@code CXUnsavedFile}: the content of a file given in memory instead of on disk. libclang gets the content
 * UTF-8 encoded, while the content and its length are given in Java chars; {@link Clang} turns the byte offsets that
 * libclang reports in this file back into char offsets.
 */
@FieldOrder({ "Filename", "Contents", "Length" })
public class CXUnsavedFile extends Structure {

	/** The name of the file. */
	public String Filename;

	/** The content of the file, UTF-8 encoded. */
	public Pointer Contents;

	/** The length of the content in bytes. */
	public NativeLong Length = new NativeLong(0);

	/** The content of the file as given. */
	String text;

	/** Sets the name of the file. */
	public void setFilename(String filename) {
		Filename = filename;
	}

	/** Sets the content of the file. */
	public void setContents(String contents) {
		text = contents;
		byte[] bytes = contents.getBytes(StandardCharsets.UTF_8);
		Memory memory = new Memory(Math.max(1, bytes.length));
		memory.write(0, bytes, 0, bytes.length);
		Contents = memory;
	}

	/** Sets the length of the content, in chars of the content set before. */
	public void setLength(long length) {
		Length = new NativeLong(text.substring(0, (int) length).getBytes(StandardCharsets.UTF_8).length);
	}
}
