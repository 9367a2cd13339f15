package eu.galriro.check.cs;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.StringJoiner;

/**
 * Check which discourages usage of the keyword {@code dynamic}.
 * 
 *
 */
@Check(name = DynamicKeywordCheck.NAME, description = DynamicKeywordCheck.DESCRIPTION, groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CS, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DynamicKeywordCheck extends EntityFindingCheckBase {

	/** Selection string for using directives */
	private static final String USING_DIRECTIVES = "//META[subtype('using')]";

	/** Microsoft office interop assemblies which have to be ignored */
	private static final String MICROSOFT_OFFICE_INTEROP = "Microsoft.Office.Interop";

	/** name of the check */
	public static final String NAME = "Avoid using dynamic keyword";

	/** message of the finding */
	public static final String MESSAGE = "Avoid `dynamic` on ";

	/** description of the check */
	public static final String DESCRIPTION = "The `dynamic` keyword makes the compiler "
			+ "bypass some compile-time type checks.\n" + "Instead these checks will be executed at run-time.\n"
			+ "Therefore the user instead of the programmer will receive "
			+ "resulting type-error messages.";

	/** String that selects the entities of interest */
	public static final String XPATH_SELECTION_STRING;

	static {
		// Produces one union branch per entity type. For types A and B this gives
		// "//A[modifiers('dynamic')]|//B[modifiers('dynamic')]".
		StringJoiner joiner = new StringJoiner("[modifiers('dynamic')]|//", "//", "[modifiers('dynamic')]");
		// Adding an entity type to the enum automatically extends the selection.
		for (EShallowEntityType entityType : EShallowEntityType.values()) {
			joiner.add(entityType.toString());
		}
		XPATH_SELECTION_STRING = joiner.toString();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The check will ignore files with using statements importing
	 * {@code Microsoft.Office.Interop} assemblies.
	 */
	@Override
	public void execute() throws CheckException {
		// When the file is ignored, no entity is examined and no finding is created for it.
		if (!ignoreFile()) {
			super.execute();
		}
	}

	/**
	 * Determines if a file should be ignored.
	 * 
	 * @return {@code true} if one of the {@code using} statements contains the
	 *         substring {@code Microsoft.Office.Interop},
	 * @throws CheckException
	 *             if the check fails
	 */
	private boolean ignoreFile() throws CheckException {
		// The using directive's token texts are joined and searched for the substring, so any
		// namespace below Microsoft.Office.Interop also matches.
		for (ShallowEntity using : filterEntities(select(USING_DIRECTIVES))) {
			if (TokenStreamTextUtils.concatTokenTexts(using.includedTokens()).contains(MICROSOFT_OFFICE_INTEROP)) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// The finding message contains the entity name, for example "Avoid `dynamic` on x".
		return MESSAGE + entity.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return XPATH_SELECTION_STRING;
	}

}
