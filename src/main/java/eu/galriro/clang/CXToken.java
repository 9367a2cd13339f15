package eu.galriro.clang;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/** libclang's {@code CXToken}: a token of a translation unit, passed by value. */
@FieldOrder({ "int_data", "ptr_data" })
public class CXToken extends Structure implements Structure.ByValue {

	/** Data of libclang. */
	public int[] int_data = new int[4];

	/** Data of libclang. */
	public Pointer ptr_data;
}
