package eu.galriro.clang;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/** libclang's {@code CXType}: the type of a cursor, passed by value. */
@FieldOrder({ "kind", "data" })
public class CXType extends Structure implements Structure.ByValue {

	/** The value of the type's {@link CXTypeKind}. */
	public int kind;

	/** Data of libclang. */
	public Pointer[] data = new Pointer[2];

	/** Returns the kind of the type. */
	public CXTypeKind getKind() {
		return CXTypeKind.swigToEnum(kind);
	}
}
