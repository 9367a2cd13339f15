/*
 * Declares the libclang C functions as a JNA interface that ClangJniLoader loads and only Clang
 * and ClangBinding call. Structures go in and come back by value, mapped by the FieldOrder of each
 * class. A NativeString that comes back must be read with clang_getCString and then freed with
 * clang_disposeString, which Clang.copy does in that order. Unsigned C values are typed as int
 * here, so callers widen or narrow them.
 */
package eu.galriro.clang;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * The functions of libclang's C API that the binding calls, loaded through JNA by {@link ClangJniLoader}. Unsigned
 * values are passed as {@code int}.
 */
interface LibClang extends Library {

	/** libclang's {@code CXString}, returned by value; {@link Clang} copies its text and disposes it at once. */
	@FieldOrder({ "data", "private_flags" })
	class NativeString extends Structure implements Structure.ByValue {

		/** Data of libclang. */
		public Pointer data;

		/** Data of libclang. */
		public int private_flags;
	}

	/** libclang's {@code CXCursorVisitor}. */
	interface CursorVisitor extends Callback {

		/** Visits a child cursor and returns a {@link CXChildVisitResult} value. */
		int invoke(CXCursor cursor, CXCursor parent, Pointer clientData);
	}

	SWIGTYPE_p_void clang_createIndex(int excludeDeclarationsFromPCH, int displayDiagnostics);

	void clang_disposeIndex(SWIGTYPE_p_void index);

	/**
	 * Clang calls this with 0 right after clang_createIndex, because creating an index switches
	 * crash recovery on.
	 */
	void clang_toggleCrashRecovery(int isEnabled);

	SWIGTYPE_p_CXTranslationUnitImpl clang_parseTranslationUnit(SWIGTYPE_p_void index, String sourceFilename,
			String[] commandLineArgs, int numCommandLineArgs, CXUnsavedFile[] unsavedFiles, int numUnsavedFiles,
			int options);

	void clang_disposeTranslationUnit(SWIGTYPE_p_CXTranslationUnitImpl translationUnit);

	NativeString clang_getTranslationUnitSpelling(SWIGTYPE_p_CXTranslationUnitImpl translationUnit);

	CXCursor clang_getTranslationUnitCursor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit);

	SWIGTYPE_p_CXTranslationUnitImpl clang_Cursor_getTranslationUnit(CXCursor cursor);

	int clang_getCursorKind(CXCursor cursor);

	NativeString clang_getCursorSpelling(CXCursor cursor);

	CXType clang_getCursorType(CXCursor cursor);

	CXSourceLocation clang_getCursorLocation(CXCursor cursor);

	CXSourceRange clang_getCursorExtent(CXCursor cursor);

	/**
	 * The callback's int result is read as a CXChildVisitResult value; ClangBinding answers Break
	 * when its visitor throws.
	 */
	int clang_visitChildren(CXCursor parent, CursorVisitor visitor, Pointer clientData);

	NativeString clang_getTypeSpelling(CXType type);

	CXType clang_getCanonicalType(CXType type);

	int clang_getNumArgTypes(CXType type);

	CXType clang_getArgType(CXType type, int index);

	CXSourceLocation clang_getRangeStart(CXSourceRange range);

	CXSourceLocation clang_getRangeEnd(CXSourceRange range);

	/**
	 * The offset comes back in bytes, which Clang.toCharOffset turns into chars for files given in
	 * memory; ClangBinding ignores the column.
	 */
	void clang_getSpellingLocation(CXSourceLocation location, PointerByReference file, IntByReference line,
			IntByReference column, IntByReference offset);

	NativeString clang_getFileName(Pointer file);

	/**
	 * Clang keys its offset map by this pointer, the same pointer that clang_getSpellingLocation
	 * reports later.
	 */
	Pointer clang_getFile(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, String fileName);

	/**
	 * The token must be copied before clang_disposeTokens frees it with a count of 1.
	 */
	Pointer clang_getToken(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, CXSourceLocation location);

	NativeString clang_getTokenSpelling(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, CXToken token);

	void clang_disposeTokens(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, Pointer tokens, int numTokens);

	/**
	 * The unsigned count arrives as int, so Clang widens it with Integer.toUnsignedLong; an int of
	 * -1 reads as 4294967295.
	 */
	int clang_getNumDiagnostics(SWIGTYPE_p_CXTranslationUnitImpl translationUnit);

	SWIGTYPE_p_void clang_getDiagnostic(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, int index);

	NativeString clang_formatDiagnostic(SWIGTYPE_p_void diagnostic, int options);

	String clang_getCString(NativeString string);

	void clang_disposeString(NativeString string);
}
