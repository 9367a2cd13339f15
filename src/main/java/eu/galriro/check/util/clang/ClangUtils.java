package eu.galriro.check.util.clang;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXSourceRange;
import eu.galriro.clang.CXType;
import eu.galriro.clang.Clang;
import eu.galriro.clang.ClangBinding;
import eu.galriro.clang.ClangSpellingLocationProperties;
import eu.galriro.clang.IClangCursorVisitor;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;
import eu.galriro.clang.SWIGTYPE_p_void;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for working with clang. */
public class ClangUtils {

    /** The set of languages that we support using clang */
    public static final EnumSet<ELanguage> CLANG_ENABLED_LANGUAGES = EnumSet
            .of(ELanguage.CPP, ELanguage.OBJECTIVE_C);

    /** Flags for clang diagnostics */
    private static final int DIAGNOSTICS_FLAGS = 3;
    
    /**
     * Similar to {@link Clang#clang_getCursorLexicalParent(CXCursor)}, but for
     * children.
     */
    public static List<CXCursor> getDirectChildren(CXCursor cursor) {
        // Collects only the immediate children, because the visitor returns Continue and never
        // descends.
        final List<CXCursor> children = new ArrayList<>();
        IClangCursorVisitor visitor = new IClangCursorVisitor() {

            @Override
            public CXChildVisitResult visit(CXCursor cursor, CXCursor parent) {
                children.add(cursor);

                return CXChildVisitResult.CXChildVisit_Continue;
            }
        };
        ClangBinding.visitChildren(cursor, visitor);
        return children;

    }

    /** Finds all descendants of the given cursor that have the given cursorKind */
    public static List<CXCursor> findChildrenWithKindRecursively(
            CXCursor cursor, CXCursorKind cursorKind) {
        final List<CXCursor> matchingCursors = new ArrayList<>();
        IClangCursorVisitor visitor = new IClangCursorVisitor() {
            @Override
            public CXChildVisitResult visit(CXCursor cursor, CXCursor parent) {
                if (cursor.getKind() == cursorKind) {
                    matchingCursors.add(cursor);
                }
                // Recurse makes the visit cover all descendants; matching cursors are still
                // descended into, so nested matches are found too.
                return CXChildVisitResult.CXChildVisit_Recurse;
            }
        };
        ClangBinding.visitChildren(cursor, visitor);
        return matchingCursors;
    }

    /** Debug print all clang diagnostics for the given translation unit */
    public static void debugPrintDiagnostics(
            SWIGTYPE_p_CXTranslationUnitImpl translationUnit, PrintStream out) {
        // Diagnostics are indexed from 0 to numDiagnostics - 1; with none, nothing is printed.
        long numDiagnostics = Clang.clang_getNumDiagnostics(translationUnit);
        for (long i = 0; i < numDiagnostics; i++) {
            SWIGTYPE_p_void diag = Clang.clang_getDiagnostic(translationUnit, i);

            out.println(Clang.clang_getCString(Clang.clang_formatDiagnostic(
                    diag, DIAGNOSTICS_FLAGS)));
        }
    }
    
    /** Debug print the AST of given translation unit */
    public static void debugPrintTranslationUnitAST(
            SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
        CXCursor topLevelCursor = Clang.clang_getTranslationUnitCursor(translationUnit);
        ClangBinding.visitChildren(topLevelCursor, new PrintVisitor(new CursorPrinter(translationUnit), System.out));
    }
    
    /** Creates a text region location for the given cursor in the main file of its translation unit */
    public static Optional<CheckTextRegionLocation> createTextRegionLocation(CXCursor cursor) {
        return createTextRegionLocation(getMainFileName(cursor), cursor);
    }

    /** Returns the name of the main file of the translation unit of the given cursor. */
    private static String getMainFileName(CXCursor cursor) {
        return Clang.clang_getCString(
                Clang.clang_getTranslationUnitSpelling(Clang.clang_Cursor_getTranslationUnit(cursor)));
    }

    /** Creates a text region location for the given cursor */
    public static Optional<CheckTextRegionLocation> createTextRegionLocation(String uniformPath,
            CXCursor cursor) {
        CXSourceRange findingLocationExtent = Clang.clang_getCursorExtent(cursor);
        ClangSpellingLocationProperties start = ClangBinding
                .getSpellingLocationProperties(Clang.clang_getRangeStart(findingLocationExtent));
        // Cursors whose start lies in another file, such as an included header, get no location.
        if (!start.getFile().equals(uniformPath)) {
            // For cpp, there are additional files that we do not consider in
            // for the findings
            return Optional.empty();
        }
        ClangSpellingLocationProperties end = ClangBinding
                .getSpellingLocationProperties(Clang.clang_getRangeEnd(findingLocationExtent));
        // Offsets and lines come from the spelling locations of the cursor extent, so macro
        // expansions map back to the written text.
        return Optional.of(new CheckTextRegionLocation(uniformPath, start.getOffset(), end.getOffset()
                , start.getLine(), end.getLine()));
    }
    
    /** 
     * Get the complete text of a node by using the start and end offset and taking the text from the main
     * file by using the offset. This always gets you the complete unprocessed underlying text, that you
     * originally have written.
     */
    public static Optional<String> getCompleteNodeText(CXCursor cursor, ICheckContext context,
            String mainFileContent){
        Optional<CheckTextRegionLocation> childLocation = ClangUtils.createTextRegionLocation(
                context.getUniformPath(), cursor);
        // A node outside the main file yields empty rather than text from a different buffer.
        if (!childLocation.isPresent()) {
            return Optional.empty();
        }
        // Line breaks are removed, so a multi line node comes back as one line.
        return Optional.of(StringUtils.replaceLineBreaks(mainFileContent.substring(childLocation.get().rawStartOffset, 
                childLocation.get().rawEndOffset), ""));
    }

    /** Like {@link #getCompleteNodeText(CXCursor, ICheckContext, String)}, for a cursor in the main file. */
    public static Optional<String> getCompleteNodeText(CXCursor cursor, String mainFileContent) {
        return createTextRegionLocation(cursor).map(location -> StringUtils.replaceLineBreaks(
                mainFileContent.substring(location.rawStartOffset, location.rawEndOffset), ""));
    }

    /** Returns the type with all typedefs resolved. */
    public static CXType resolveTypedefs(CXType type) {
        return Clang.clang_getCanonicalType(type);
    }

    /**
     * Returns the operator of a binary operator cursor: the text of the main file between its two operands, trimmed.
     */
    public static Optional<String> getBinaryOperatorText(CXCursor cursor, String mainFileContent) {
        List<CXCursor> operands = getDirectChildren(cursor);
        if (operands.size() != 2) {
            return Optional.empty();
        }
        Optional<CheckTextRegionLocation> left = createTextRegionLocation(operands.get(0));
        Optional<CheckTextRegionLocation> right = createTextRegionLocation(operands.get(1));
        // operands from a macro expansion may lie elsewhere
        if (!left.isPresent() || !right.isPresent() || left.get().rawEndOffset > right.get().rawStartOffset) {
            return Optional.empty();
        }
        return Optional.of(mainFileContent.substring(left.get().rawEndOffset, right.get().rawStartOffset).trim());
    }

    /**
     * Returns the innermost cursor below the given one whose extent covers the given token of the main file of the
     * translation unit.
     */
    public static Optional<CXCursor> getCursorForToken(IToken token, CXCursor rootCursor) {
        String mainFileName = getMainFileName(rootCursor);
        List<CXCursor> coveringCursors = new ArrayList<>();
        ClangBinding.visitChildren(rootCursor, (cursor, parent) -> {
            CXSourceRange extent = Clang.clang_getCursorExtent(cursor);
            ClangSpellingLocationProperties start = ClangBinding
                    .getSpellingLocationProperties(Clang.clang_getRangeStart(extent));
            ClangSpellingLocationProperties end = ClangBinding
                    .getSpellingLocationProperties(Clang.clang_getRangeEnd(extent));
            if (!mainFileName.equals(start.getFile()) || start.getOffset() > token.getOffset()
                    || end.getOffset() < token.getEndOffset()) {
                return CXChildVisitResult.CXChildVisit_Continue;
            }
            // descendants are visited after their ancestors, so the last covering cursor is the innermost
            coveringCursors.add(cursor);
            return CXChildVisitResult.CXChildVisit_Recurse;
        });
        return Optional.ofNullable(CollectionUtils.getLast(coveringCursors));
    }
}
