package eu.galriro.clang;

import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/** Calls of libclang that take a Java visitor or give several values at once. */
public final class ClangBinding {

	private ClangBinding() {
		// utility class
	}

	/**
	 * Visits the children of the given cursor with the visitor, descending as it answers. Each cursor handed to the
	 * visitor is a copy that stays valid after the visit. An exception of the visitor stops the visit and is thrown.
	 */
	public static void visitChildren(CXCursor parent, IClangCursorVisitor visitor) {
		RuntimeException[] failure = new RuntimeException[1];
		LibClang.CursorVisitor callback = (cursor, cursorParent, clientData) -> {
			try {
				// libclang's cursors lie on the native stack only during the call
				return visitor.visit(Clang.copy(cursor.getPointer(), new CXCursor()),
						Clang.copy(cursorParent.getPointer(), new CXCursor())).swigValue();
			} catch (RuntimeException e) {
				failure[0] = e;
				return CXChildVisitResult.CXChildVisit_Break.swigValue();
			}
		};
		ClangJniLoader.library().clang_visitChildren(parent, callback, null);
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/**
	 * Returns the file, line and offset the location is spelled at; in a file given in memory the offset is its Java
	 * char offset.
	 */
	public static ClangSpellingLocationProperties getSpellingLocationProperties(CXSourceLocation location) {
		PointerByReference file = new PointerByReference();
		IntByReference line = new IntByReference();
		IntByReference offset = new IntByReference();
		LibClang library = ClangJniLoader.library();
		library.clang_getSpellingLocation(location, file, line, new IntByReference(), offset);
		return new ClangSpellingLocationProperties(
				Clang.clang_getCString(Clang.copy(library.clang_getFileName(file.getValue()))), line.getValue(),
				Clang.toCharOffset(file.getValue(), offset.getValue()));
	}
}
