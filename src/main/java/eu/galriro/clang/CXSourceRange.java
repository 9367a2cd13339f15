package eu.galriro.clang;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/** libclang's {@code CXSourceRange}: a range in the source of a translation unit, passed by value. */
@FieldOrder({ "ptr_data", "begin_int_data", "end_int_data" })
public class CXSourceRange extends Structure implements Structure.ByValue {

	/** Data of libclang. */
	public Pointer[] ptr_data = new Pointer[2];

	/** Data of libclang. */
	public int begin_int_data;

	/** Data of libclang. */
	public int end_int_data;
}
