package eu.galriro.clang;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/** libclang's {@code CXCursor}: an element of the syntax tree of a translation unit, passed by value. */
@FieldOrder({ "kind", "xdata", "data" })
public class CXCursor extends Structure implements Structure.ByValue {

	/** The value of the cursor's {@link CXCursorKind}. */
	public int kind;

	/** Data of libclang. */
	public int xdata;

	/** Data of libclang. */
	public Pointer[] data = new Pointer[3];

	/** Returns the kind of the cursor. */
	public CXCursorKind getKind() {
		return CXCursorKind.swigToEnum(kind);
	}
}
