package eu.galriro.clang;

/** Visits the cursors that {@link ClangBinding#visitChildren(CXCursor, IClangCursorVisitor)} walks. */
public interface IClangCursorVisitor {

	/** Visits the given cursor, a child of the given parent, and returns how the visit goes on. */
	CXChildVisitResult visit(CXCursor cursor, CXCursor parent);
}
