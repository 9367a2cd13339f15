/*
 * Reports a MATLAB file whose first function, taken as the first METHOD entity the syntax tree
 * yields, is named differently from the file name without its last extension. The file path is
 * read from the origin id of that function's first own start token, so the check relies on tokens
 * carrying their source path.
 */
package eu.galriro.check.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.nio.file.Paths;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

@Check(
        name = InconsistentFunctionAndFilename.CHECK_NAME,
        description = "The name of the first function defined in a file should be the same as the filename " +
                "Rename either the function or the filename to be consistent.",
        groupName = InconsistentFunctionAndFilename.GROUP_NAME,
        languages = ELanguage.MATLAB,
        parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE) // The check will only work on the first METHOD entity.
public class InconsistentFunctionAndFilename extends CheckImplementationBase {

    protected static final String CHECK_NAME = "The name of the first function defined in a file should be the same as the filename";
    public static final String GROUP_NAME = "Statement conventions";

    @Override
    public void execute() throws CheckException {
        List<ShallowEntity> functions = select("//METHOD");
        // A file with no function definition produces no finding.
        if (functions.size() <= 0) {
            return;
        }

        ShallowEntity firstFunction = functions.get(0);
        String functionName = firstFunction.getName();

        // ownStartTokens must not be empty here, since get(0) on an empty list throws.
        IToken someToken = firstFunction.ownStartTokens().get(0);
        String uniformPath = someToken.getOriginId();
        String filename = Paths.get(uniformPath).getFileName().toString();
        String filenameWithoutExtension = StringUtils.removeLastPart(filename, '.');

        // equals compares case-sensitively, so a function and file name differing only in letter
        // case are reported.
        if (!functionName.equals(filenameWithoutExtension)) {
            createFindingOnFirstLine(CHECK_NAME, firstFunction);
        }
    }
}
