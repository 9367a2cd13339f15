/*
 * Reports public or protected C# fields that are not readonly and whose resolved type is
 * System.IntPtr or System.UIntPtr. The selector narrows the search to such fields inside types.
 * processEntity then takes one declared name, looks it up in the type resolution scoped to the
 * entity, and creates at most one finding that names the matching pointer type.
 */
package eu.galriro.check.cs;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Check that public and protected variables of type {@code System.IntPtr} or
 * {@code System.UIntPtr} are declared as {@code readonly}.
 * 
 * 
 */
@Check(name = "Pointers should not be visible", description = "A public or protected "
		+ "`System.IntPtr` or `System.UIntPtr` field is not read-only.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CS, parameters = {
				ECheckParameter.TYPE_RESOLUTION, ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class PointersShouldNotBeVisibleCheck extends EntityCheckBase {

	/** Names of illegal pointer types */
	private static final Set<String> POINTER_TYPE_NAMES = CollectionUtils.asHashSet("System.IntPtr", "System.UIntPtr");

	/**
	 * {@inheritDoc}
	 * 
	 * Selects all public or protected attributes that are not {@code readonly}.
	 */
	@Override
	protected String getXPathSelectionString() {
		// anymodifier needs only one of public or protected, and readonly must be absent.
		return "//TYPE/" + "ATTRIBUTE[anymodifier('public','protected') and not(modifiers('readonly'))]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		// A declaration in which no variable names are found is skipped.
		List<IToken> fieldNames = LanguageFeatureParser.CS.getVariableNamesFromTokens(entity.ownStartTokens());
		if (fieldNames.isEmpty()) {
			return;
		}

		ScopedTypeLookup typeLookup = context.getTypeResolution(ECodeViewOption.FILTERED).getTypeLookup(entity);
		// In a declaration such as public IntPtr a, b; all names share one type, so checking any
		// one of them is enough.
		String fieldName = CollectionUtils.getAny(fieldNames).getText();
		// A name the lookup does not know has no type to compare, so the field is left unreported.
		if (!typeLookup.containsVariable(fieldName)) {
			return;
		}

		for (String illegalTypeName : POINTER_TYPE_NAMES) {
			if (typeLookup.hasFullyQualifiedTypeName(fieldName, illegalTypeName)) {
				createFinding(
						"Fields of type `" + illegalTypeName
								+ "` should not be `public` or `protected` without being `readonly`",
						entity);
				// Stops after the first matching type, so each field gets at most one finding.
				break;
			}
		}
	}
}
