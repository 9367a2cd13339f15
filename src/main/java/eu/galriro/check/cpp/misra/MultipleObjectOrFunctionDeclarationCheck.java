/*
 * Reports each external declaration in the current file whose value is also declared in at least
 * one other file of the project. Both the per-file declaration lists and a value-to-declarations
 * index come from CppExternDeclarationsExtractorPhase, which the phases attribute requires to run
 * first. execute links each local declaration with its counterparts in other files and emits one
 * sibling finding for each duplicated declaration.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.cpp.misra.CppExternDeclarationsExtractorPhase.ExternDeclaration;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks for multiple declarations/definitions of an external object or function in the entire project.
 */
@Check(name = "Multiple declarations of extern objects/functions",
		description = "Each external object or function should be declared only once (in the entire project).",
		groupName = "Bad practice",
		defaultEnablement = EFindingEnablement.RED,
		languages = ELanguage.CPP,
		parameters = {},
		phases = {CppExternDeclarationsExtractorPhase.class})
@CheckRuleset(ruleId = "8.5", ruleset = ERuleset.MISRA)
public class MultipleObjectOrFunctionDeclarationCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Maps a uniform path to the extern declarations found in that file.
		Function<String, List<ExternDeclaration>> uniformPathToLiterals =
				context.accessPhaseResult(CppExternDeclarationsExtractorPhase.class);
		// This inverted view maps a declaration value to every declaration with that value across
		// all files, including the current one.
		Function<String, List<ExternDeclaration>> literalToSiblings =
				context.accessPhaseInvertedResult(CppExternDeclarationsExtractorPhase.class);
		
		String uniformPath = context.getUniformPath();
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);
		
		List<ExternDeclaration> externDeclarationsInFile = uniformPathToLiterals.apply(uniformPath);
		for (ExternDeclaration externDeclaration : externDeclarationsInFile) {
			// The token index only decides whether the declaration is examined; it is not used
			// after this test.
			int tokenIndex = TokenStreamUtils.indexOfByOffset(tokens, externDeclaration.getStartOffset());
			if (tokenIndex == -1) {
				// No token at the declaration's offset in the preprocessed tokens of this file
				continue;
			}
			
			List<ExternDeclaration> sameExternDeclarations =
					literalToSiblings.apply(externDeclaration.getValue());
			
			// Only declarations from other files are kept, so repeats within the same file never
			// count. For example, if f is declared twice in a.c and once in b.c, each a.c entry
			// yields one location, the one from b.c.
			List<CheckTextRegionLocation> otherSiblingLocations = CollectionUtils.filterAndMap(sameExternDeclarations,
					literal -> !externDeclaration.getUniformPath().equals(literal.getUniformPath()),
					ExternDeclaration::getAdditionalInformation);
			
			if (otherSiblingLocations.isEmpty()) {
				// No multiple declarations of external object or function in the entire project found
				continue;
			}
			
			String message = "Multiple declarations of " + externDeclaration.getValue();
			CheckTextRegionLocation mainLocation = externDeclaration.getAdditionalInformation();
			
			// The main location is this file's declaration, and the locations in the other files
			// are attached as its siblings.
			context.createFindingForSiblings(message, mainLocation, otherSiblingLocations);
		}
	}

}
