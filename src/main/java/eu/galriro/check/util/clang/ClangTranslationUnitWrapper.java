package eu.galriro.check.util.clang;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXUnsavedFile;
import eu.galriro.clang.Clang;
import eu.galriro.clang.ClangJniLoader;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;
import eu.galriro.clang.SWIGTYPE_p_void;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * Wrapper class to allow easier handling of exceptions etc.
 */
public class ClangTranslationUnitWrapper {

    /**
     * Handle to the clang index that owns the translation unit; it is released in finalize after
     * the unit itself.
     */
    private final SWIGTYPE_p_void clangIndex;

    /**
     * Never null once constructed through createForContext, since a null parse result fails before
     * the constructor runs.
     */
    private final SWIGTYPE_p_CXTranslationUnitImpl mainTranslationUnit;

    private ClangTranslationUnitWrapper(SWIGTYPE_p_void clangIndex,
            SWIGTYPE_p_CXTranslationUnitImpl mainTranslationUnit) {
        super();
        this.clangIndex = clangIndex;
        this.mainTranslationUnit = mainTranslationUnit;
    }

    /**
     * Get the main translation unit of this wrapper.
     */
    public SWIGTYPE_p_CXTranslationUnitImpl getMainTranslationUnit() {
        return mainTranslationUnit;
    }

    /** Create the main translation unit of {@link Clang}, based on the given parameters */
    public static ClangTranslationUnitWrapper createForContext(
            ITokenElementContext context) throws SolmeRioException {
        try {
            // make sure the libraries are loaded
            ClangJniLoader.ensureLoaded();

            // Starts as null only so the assignment can sit inside its own try; on failure the
            // method throws, so text is non-null below.
            String text = null;
            try {
                text = context
                        .getTextContent(ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT);
            } catch (CheckException e1) {
                throw new SolmeRioException(
                        "Could not retrieve text content for clang initialization.",
                        e1);
            }

            // create in-memory index
            SWIGTYPE_p_void clangIndex = Clang.clang_createIndex(0, 0);
            // CCSMAssert.fail is the only handling here, so any later null guard on the index is
            // redundant once this passes.
            if (clangIndex == null) {
                CCSMAssert.fail("Failed to create a clang index");
            }

            // The file is parsed from this in-memory buffer under the uniform path, so clang reads
            // the unfiltered text rather than anything on disk at that path.
            CXUnsavedFile file = new CXUnsavedFile();
            file.setFilename(context.getUniformPath());
            file.setContents(text);
            // The length is the Java character count of the text.
            file.setLength(text.length());

            // No command line arguments are passed (null, 0), so parsing uses clang defaults; the
            // trailing 1L is the number of unsaved files and 0L the parse options.
            SWIGTYPE_p_CXTranslationUnitImpl translationUnit = Clang
                    .clang_parseTranslationUnit(clangIndex,
                            context.getUniformPath(), null, 0,
                            new CXUnsavedFile[] { file }, 1L, 0L);

            if (translationUnit == null) {
                // Only the index is disposed here because no translation unit exists yet; the
                // wrapper that would otherwise free it is never built.
                if (clangIndex != null) {
                    Clang.clang_disposeIndex(clangIndex);
                }

                CCSMAssert.fail("Translation unit should not be null");
            }

            return new ClangTranslationUnitWrapper(clangIndex,
                    translationUnit);
        } catch (UnsatisfiedLinkError error) {
            // A missing native library or runtime surfaces as UnsatisfiedLinkError, which is
            // turned into a checked SolmeRioException with a runtime hint printed to stderr.
            String errorMessage = SystemUtils
                    .getVisualStudioRuntimeErrorMessage("Clang");

            System.err.println(errorMessage);
            throw new SolmeRioException(errorMessage, error);
        }
    }

    /** Disposes the translation unit and the clang index. */
    @Override
    protected void finalize() throws Throwable {
        // The translation unit is disposed before the index that created it.
        if(mainTranslationUnit != null){
            Clang.clang_disposeTranslationUnit(mainTranslationUnit);    
        }
        if(clangIndex != null){
            Clang.clang_disposeIndex(clangIndex);
        }
    }
    
    /**
     * Get the root cursor of the main translation unit
     * 
     * @see Clang#clang_getTranslationUnitCursor(SWIGTYPE_p_CXTranslationUnitImpl)
     */
    public CXCursor getMainRootCursor() {
        return Clang.clang_getTranslationUnitCursor(getMainTranslationUnit());
    }

}
