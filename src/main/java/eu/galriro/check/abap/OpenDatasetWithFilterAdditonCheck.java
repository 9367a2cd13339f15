/*
 * Reports OPEN DATASET statements that use the FILTER addition. A command given as a character
 * literal is exempt when it matches one of the regular expressions in osCommandWhitelist. With the
 * default empty set, every FILTER use is reported.
 */
package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;
import java.util.Set;

@Check(name = "Suspicious usage of OPEN DATASET", description = "When used with the addtion "
		+ "`FILTER`, `OPEN DATASET` allows to execute any "
		+ "operating system command. Thus, the `FILTER` addtion should be avoided in "
		+ "general. The [SXPG framework]"
		+ "((https://help.sap.com/abapdocu_750/en/abenabap_system_commands_appl_sxpg.htm)) "
		+ "should be used for OS calls instead.", groupName = "Security", languages = {
				ELanguage.ABAP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class OpenDatasetWithFilterAdditonCheck extends EntityCheckBase {

	/** Name of check */
	final static String CHECK_NAME = "Suspicious usage of OPEN DATASET";

	// Each entry is applied with String.matches, so it must cover the whole unquoted command: ls.*
	// allows 'ls -l', but ls alone does not.
	@CheckOption(name = CHECK_NAME + " - Allowed OS commands", description = "Comma separted list of operating system"
			+ "commands (regular expressions) which are allowed for FILTER addtion in OPEN DATASET.")
	private Set<String> osCommandWhitelist = Collections.emptySet();

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('open')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// The statement must begin OPEN DATASET, so other OPEN statements such as OPEN CURSOR are
		// skipped.
		if (tokens.size() < 2 || tokens.get(1).getType() != ETokenType.DATASET) {
			return;
		}
		int filterTokenIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.FILTER);
		// A FILTER with nothing after it is skipped, which also keeps the index access below in
		// range.
		if (filterTokenIndex == -1 || tokens.size() <= filterTokenIndex + 1) {
			return;
		}
		String findingsMessage = "Usage of OPEN DATASET with FILTER addition";
		// The token right after FILTER is taken as the command. When this yields null, the
		// whitelist is not consulted and the finding is raised without the command text.
		String osCommand = CheckUtils.getUnquotedTextForCharacterLiteral(tokens.get(filterTokenIndex + 1));
		if (osCommand != null) {
			if (osCommandWhitelist.stream().anyMatch(s -> osCommand.matches(s))) {
				return;
			}
			// The command is appended in quotes, e.g. Usage of OPEN DATASET with FILTER addition
			// 'ls -l'.
			findingsMessage += " '" + osCommand + "'";
		}
		createFinding(findingsMessage, entity);
	}
}
