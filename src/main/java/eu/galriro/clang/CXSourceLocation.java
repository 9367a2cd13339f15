package eu.galriro.clang;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/** libclang's {@code CXSourceLocation}: a place in the source of a translation unit, passed by value. */
@FieldOrder({ "ptr_data", "int_data" })
public class CXSourceLocation extends Structure implements Structure.ByValue {

	/** Data of libclang. */
	public Pointer[] ptr_data = new Pointer[2];

	/** Data of libclang. */
	public int int_data;
}
