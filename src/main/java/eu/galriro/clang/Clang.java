package eu.galriro.clang;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The functions of libclang's C API that the checks call, under libclang's names. Structures are passed and returned
 * by value; a string or token that libclang returns is copied into Java and disposed in libclang at once. The index
 * and translation unit are disposed by the caller ({@link #clang_disposeIndex}, {@link #clang_disposeTranslationUnit}).
 */
public final class Clang {

	/**
	 * The files given in memory ({@link CXUnsavedFile}) of the translation units not yet disposed whose UTF-8 bytes are
	 * not their chars, by libclang's file: the char offset of each byte offset.
	 */
	private static final Map<Pointer, UnsavedFileOffsets> UNSAVED_FILE_OFFSETS = new ConcurrentHashMap<>();

	/** The char offset of each byte offset of a file given in memory, and the translation unit that holds it. */
	private record UnsavedFileOffsets(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, int[] charOffsets) {
	}

	private Clang() {
		// utility class
	}

	/**
	 * Creates an index, which holds translation units. libclang's crash recovery, which creating an index switches on,
	 * is switched off: its signal handlers would take the signals the JVM raises itself (e.g. SIGSEGV of an implicit
	 * null check) and raise them again, which ends the JVM.
	 */
	public static SWIGTYPE_p_void clang_createIndex(int excludeDeclarationsFromPCH, int displayDiagnostics) {
		SWIGTYPE_p_void index = lib().clang_createIndex(excludeDeclarationsFromPCH, displayDiagnostics);
		lib().clang_toggleCrashRecovery(0);
		return index;
	}

	/** Disposes an index. */
	public static void clang_disposeIndex(SWIGTYPE_p_void index) {
		lib().clang_disposeIndex(index);
	}

	/**
	 * Parses the given source file with the given command line arguments (null for none) and files in memory; returns
	 * null if the translation unit could not be created. Offsets in the files in memory are their Java char offsets.
	 */
	public static SWIGTYPE_p_CXTranslationUnitImpl clang_parseTranslationUnit(SWIGTYPE_p_void index,
			String sourceFilename, String[] commandLineArgs, int numCommandLineArgs, CXUnsavedFile[] unsavedFiles,
			long numUnsavedFiles, long options) {
		SWIGTYPE_p_CXTranslationUnitImpl translationUnit = lib().clang_parseTranslationUnit(index, sourceFilename,
				commandLineArgs, numCommandLineArgs, unsavedFiles, (int) numUnsavedFiles, (int) options);
		for (int i = 0; translationUnit != null && i < numUnsavedFiles; i++) {
			String text = unsavedFiles[i].text;
			Pointer file = lib().clang_getFile(translationUnit, unsavedFiles[i].Filename);
			if (file != null && text.length() != text.getBytes(StandardCharsets.UTF_8).length) {
				UNSAVED_FILE_OFFSETS.put(file, new UnsavedFileOffsets(translationUnit, charOffsets(text)));
			}
		}
		return translationUnit;
	}

	/** Returns the char offset in the text of each offset in its UTF-8 bytes. */
	private static int[] charOffsets(String text) {
		int[] charOffsets = new int[text.getBytes(StandardCharsets.UTF_8).length + 1];
		int byteOffset = 0;
		for (int i = 0; i < text.length();) {
			int next = i + Character.charCount(text.codePointAt(i));
			int end = byteOffset + text.substring(i, next).getBytes(StandardCharsets.UTF_8).length;
			while (byteOffset < end) {
				charOffsets[byteOffset++] = i;
			}
			i = next;
		}
		charOffsets[byteOffset] = text.length();
		return charOffsets;
	}

	/** Returns the char offset of the byte offset that libclang reports in the given file. */
	static int toCharOffset(Pointer file, int byteOffset) {
		UnsavedFileOffsets offsets = file == null ? null : UNSAVED_FILE_OFFSETS.get(file);
		if (offsets == null) {
			return byteOffset;
		}
		return offsets.charOffsets()[byteOffset];
	}

	/** Disposes a translation unit. */
	public static void clang_disposeTranslationUnit(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		UNSAVED_FILE_OFFSETS.values().removeIf(offsets -> offsets.translationUnit().equals(translationUnit));
		lib().clang_disposeTranslationUnit(translationUnit);
	}

	/** Returns the name of the main file of the translation unit. */
	public static CXString clang_getTranslationUnitSpelling(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		return copy(lib().clang_getTranslationUnitSpelling(translationUnit));
	}

	/** Returns the cursor of the translation unit, the root of its syntax tree. */
	public static CXCursor clang_getTranslationUnitCursor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		return lib().clang_getTranslationUnitCursor(translationUnit);
	}

	/** Returns the translation unit the cursor belongs to. */
	public static SWIGTYPE_p_CXTranslationUnitImpl clang_Cursor_getTranslationUnit(CXCursor cursor) {
		return lib().clang_Cursor_getTranslationUnit(cursor);
	}

	/** Returns the kind of the cursor. */
	public static CXCursorKind clang_getCursorKind(CXCursor cursor) {
		return CXCursorKind.swigToEnum(lib().clang_getCursorKind(cursor));
	}

	/** Returns the name of the entity of the cursor. */
	public static CXString clang_getCursorSpelling(CXCursor cursor) {
		return copy(lib().clang_getCursorSpelling(cursor));
	}

	/** Returns the type of the cursor. */
	public static CXType clang_getCursorType(CXCursor cursor) {
		return lib().clang_getCursorType(cursor);
	}

	/** Returns the location of the cursor. */
	public static CXSourceLocation clang_getCursorLocation(CXCursor cursor) {
		return lib().clang_getCursorLocation(cursor);
	}

	/** Returns the source range the cursor spans. */
	public static CXSourceRange clang_getCursorExtent(CXCursor cursor) {
		return lib().clang_getCursorExtent(cursor);
	}

	/** Returns the name of the type. */
	public static CXString clang_getTypeSpelling(CXType type) {
		return copy(lib().clang_getTypeSpelling(type));
	}

	/** Returns the type with all typedefs and other sugar resolved. */
	public static CXType clang_getCanonicalType(CXType type) {
		return lib().clang_getCanonicalType(type);
	}

	/** Returns the number of parameters of a function type, -1 for another type. */
	public static int clang_getNumArgTypes(CXType type) {
		return lib().clang_getNumArgTypes(type);
	}

	/** Returns the type of the parameter with the given index of a function type. */
	public static CXType clang_getArgType(CXType type, long index) {
		return lib().clang_getArgType(type, (int) index);
	}

	/** Returns the start of the range. */
	public static CXSourceLocation clang_getRangeStart(CXSourceRange range) {
		return lib().clang_getRangeStart(range);
	}

	/** Returns the end of the range (after its last character). */
	public static CXSourceLocation clang_getRangeEnd(CXSourceRange range) {
		return lib().clang_getRangeEnd(range);
	}

	/** Returns the token that starts at the location, null if there is none. */
	public static CXToken clang_getToken(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			CXSourceLocation location) {
		Pointer tokens = lib().clang_getToken(translationUnit, location);
		if (tokens == null) {
			return null;
		}
		try {
			return copy(tokens, new CXToken());
		} finally {
			lib().clang_disposeTokens(translationUnit, tokens, 1);
		}
	}

	/** Returns the text of the token. */
	public static CXString clang_getTokenSpelling(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, CXToken token) {
		return copy(lib().clang_getTokenSpelling(translationUnit, token));
	}

	/** Returns the number of diagnostics (errors, warnings) of the translation unit. */
	public static long clang_getNumDiagnostics(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		return Integer.toUnsignedLong(lib().clang_getNumDiagnostics(translationUnit));
	}

	/** Returns the diagnostic with the given index; it belongs to the translation unit. */
	public static SWIGTYPE_p_void clang_getDiagnostic(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, long index) {
		return lib().clang_getDiagnostic(translationUnit, (int) index);
	}

	/** Formats the diagnostic as clang prints it, with the given display options. */
	public static CXString clang_formatDiagnostic(SWIGTYPE_p_void diagnostic, long options) {
		return copy(lib().clang_formatDiagnostic(diagnostic, (int) options));
	}

	/** Returns the text of the string, null for libclang's null string. */
	public static String clang_getCString(CXString string) {
		return string.text;
	}

	/** Copies libclang's string into Java and disposes it. */
	static CXString copy(LibClang.NativeString string) {
		try {
			return new CXString(lib().clang_getCString(string));
		} finally {
			lib().clang_disposeString(string);
		}
	}

	/** Copies the structure at the given native memory into the given structure, which owns its memory. */
	static <T extends Structure> T copy(Pointer source, T target) {
		target.getPointer().write(0, source.getByteArray(0, target.size()), 0, target.size());
		target.read();
		return target;
	}

	/** Returns libclang. */
	private static LibClang lib() {
		return ClangJniLoader.library();
	}
}
