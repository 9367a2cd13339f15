package eu.galriro.clang;

import com.sun.jna.PointerType;

/** A translation unit of libclang ({@code CXTranslationUnit}), disposed by {@link Clang#clang_disposeTranslationUnit}. */
public class SWIGTYPE_p_CXTranslationUnitImpl extends PointerType {
	// the pointer alone
}
