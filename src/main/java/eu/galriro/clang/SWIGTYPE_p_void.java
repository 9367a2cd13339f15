package eu.galriro.clang;

import com.sun.jna.PointerType;

/** An opaque handle of libclang ({@code void *}): an index ({@code CXIndex}) or a diagnostic ({@code CXDiagnostic}). */
public class SWIGTYPE_p_void extends PointerType {
	// the pointer alone
}
