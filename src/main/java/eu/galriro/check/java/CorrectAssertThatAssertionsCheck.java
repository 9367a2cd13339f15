package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * 
 * This check reports violations of the following rules: 
 * <ul> 
 * <li>rule: All "assertThat()" calls should be followed by an assertion specification. 
 * <li>rule: The method "as" should not be last in the method chain. This because the 
 * "assertThat" expression otherwise does not have any effect.
 * </ul>
 */
@Check(name = "assertThat(..) calls should be followed by an assertion specification (excluding .as(..)", description = CorrectAssertThatAssertionsCheck.DESCRIPTION, groupName = "Correctness", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)

public class CorrectAssertThatAssertionsCheck extends EntityCheckBase {

	/** The description of this check. */
	protected static final String DESCRIPTION = ""
			+ "Using assertJ all \"assertThat()\" calls should be followed by an assertion specification."
			+ "The method \"as()\" should not be last in the method chain,"
			+ "because the \"assertThat\" expression otherwise does not"
			+ "have any effect.\n\n"
			+ "Examples:\n``` js \n"
			+ "// Instead of this expression \n"
			+ "assertThat(list.isEmpty());" + " \n"
			+ "// write \n"
			+ "assertThat(list).isEmpty();" + " \n"
			+ "// or \n"
			+ "assertThat(list.isEmpty()).isTrue();" + " \n" + " \n"
			+ "// Change this expression \n"
			+ "assertThat(list).hasSize(5).as(\"This list should be size 5\");" + " \n"
			+ "// to \n"
			+ "assertThat(list).as(\"This list should be size 5\").hasSize(5);" + " \n" + "```";

	/**
	 * Both flags are set from the file's imports before the XPath string is built, and
	 * getXPathSelectionString relies on at least one of them being true.
	 */
	private boolean importsAssertJ = false;
	private boolean staticallyImportsAssertJ = false;

	@Override
	public void execute() throws CheckException {
		// Files that never import from org.assertj.core.api are skipped completely, which avoids
		// reporting assertThat methods from other libraries.
		determineAssertJUsageFromImports();
		if (importsAssertJ || staticallyImportsAssertJ) {
			super.execute();
		}
	}

	private void determineAssertJUsageFromImports() throws CheckException {
		for (ShallowEntity topLevelEntity : context.getRootEntity(getCodeViewOption()).getChildren()) {

			if (topLevelEntity.getType() != EShallowEntityType.META) {
				continue;
			}

			// A regular import means calls are written "Assertions.assertThat"; a static import
			// means plain "assertThat" calls, so each selects a different statement pattern.
			if ("import".equals(topLevelEntity.getSubtype())
					&& topLevelEntity.getName().startsWith("org.assertj.core.api")) {
				importsAssertJ = true;
			} else if ("static import".equals(topLevelEntity.getSubtype())
					&& topLevelEntity.getName().startsWith("org.assertj.core.api")) {
				staticallyImportsAssertJ = true;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getXPathSelectionString() {
		List<String> predicateParts = new ArrayList<>();
		if (importsAssertJ) {
			predicateParts.add("name-matches('Assertions')");
		}
		if (staticallyImportsAssertJ) {
			predicateParts.add("name-matches('assertThat')");
		}

		// execute only calls the base class when a flag is set, so an empty predicate list would
		// mean the call order was broken.
		CCSMAssert.isNotEmpty(predicateParts,
				"At least one prodicate expected, as otherwise execute() should not be called.");
		return "//STATEMENT[" + StringUtils.concat(predicateParts, " or ") + "]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.includedTokens();

		// starting with "Assertions" only makes sense if "Assertions.assertThat" is
		// used, i.e. the third token must be the 'assertThat' identifier
		if (tokens.get(0).getText().equals("Assertions")) {
			// A statement starting with "Assertions" but calling some other method, such as
			// Assertions.fail, is not an assertThat chain and is ignored.
			if (tokens.size() < 3 || !tokens.get(2).getText().equals("assertThat")) {
				return;
			}
		}

		// the token in front of the opening parenthesis of the last call is the name
		// of the last method in the chain
		int lastMethodTokenIndex = TokenStreamUtils.findMatchingOpeningToken(tokens,
				TokenStreamUtils.lastTokenOfType(tokens, ETokenType.RPAREN) - 1, ETokenType.LPAREN, ETokenType.RPAREN) - 1;

		// A negative index means no usable last call was found before a parenthesis, so the
		// statement is reported as malformed.
		if (lastMethodTokenIndex < 0) {
			createFindingOnFirstLine("Illegal expression", entity);
			return;
		}

		// In "assertThat(x).hasSize(5).as(\"m\");" the last call is "as", which gets reported; in
		// "assertThat(x);" it is "assertThat", which also gets reported.
		String lastMethod = tokens.get(lastMethodTokenIndex).getText();
		if (lastMethod.equals("as")) {
			createFindingOnFirstLine("\"as(..)\" should not be the last method in the chain", entity);
		} else if (lastMethod.equals("assertThat")) {
			createFindingOnFirstLine("\"assertThat(..)\" should be followed by an assertion specification", entity);
		}
	}
}
