package eu.galriro.check.util.clang;

import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXToken;
import eu.galriro.clang.Clang;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

/** Describes a cursor of a translation unit in one line: its kind, name, type and the token it starts at. */
public class CursorPrinter {

	/** The translation unit of the cursors. */
	private final SWIGTYPE_p_CXTranslationUnitImpl translationUnit;

	/** Constructor. */
	public CursorPrinter(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		this.translationUnit = translationUnit;
	}

	/** Returns the description of the cursor. */
	public String print(CXCursor cursor) {
		String description = cursor.getKind() + " (" + cursor.kind + ") '"
				+ Clang.clang_getCString(Clang.clang_getCursorSpelling(cursor)) + "' of type "
				+ Clang.clang_getCString(Clang.clang_getTypeSpelling(Clang.clang_getCursorType(cursor)));
		CXToken token = Clang.clang_getToken(translationUnit, Clang.clang_getCursorLocation(cursor));
		if (token == null) {
			return description;
		}
		return description + " at `" + Clang.clang_getCString(Clang.clang_getTokenSpelling(translationUnit, token))
				+ "`";
	}
}
