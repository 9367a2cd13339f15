package eu.galriro.check.clike;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.html.EHTMLElement;

/**
 * Checks for HTML tags in String literals.
 */
@Check(name = HtmlInStringCheck.NAME, description = HtmlInStringCheck.DESCRIPTION, groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.JAVA, ELanguage.CS, ELanguage.OBJECTIVE_C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class HtmlInStringCheck extends EntityCheckBase {

	/** Name of this Check. */
	public static final String NAME = "Avoid building HTML in Strings";

	/** Finding message. */
	public static final String MESSAGE = "HTML tag is contained in String";

	/** The RegEx pattern for tags to match. */
	private static final Pattern TAG_PATTERN = Pattern.compile("<([^> ]+)>");

	/** A collection of all available HTML elements. */
	private static final HashSet<String> HTML_TAGS = new HashSet<>();

	/** Description of this Check. */
	public static final String DESCRIPTION = "HTML UI code should not be build within Strings.";

	/** Fill the set of HTML elements. */
	static {
		for (EHTMLElement element : EnumSet.allOf(EHTMLElement.class)) {
			HTML_TAGS.add(element.toString());
		}
	}

	@Override
	protected String getXPathSelectionString() {
		// Only attribute and statement entities that contain a string literal are selected.
		return "//ATTRIBUTE[anytoken('" + ETokenType.STRING_LITERAL + "')] | //STATEMENT[anytoken('"
				+ ETokenType.STRING_LITERAL + "')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		// collect all string literals from this entity; those of nested entities are examined
		// with those entities, so each literal is reported once
		List<IToken> literals = entity.ownStartTokens().stream()
				.filter(t -> t.getType() == ETokenType.STRING_LITERAL).collect(Collectors.toList());

		for (IToken token : literals) {
			// collect all expressions matching tag patterns and check them
			// against existing HTML tags
			Matcher matcher = TAG_PATTERN.matcher(token.getText());
			// The tag name must match an HTML element name exactly as the enum's toString gives
			// it, so "<div>" counts and "<div class=x>" does not, since the pattern allows no
			// space.
			while (matcher.find()) {
				if (HTML_TAGS.contains(matcher.group(1))) {
					createFinding(MESSAGE, entity);
					// only one finding per entity
					return;
				}
			}
		}
	}

}
