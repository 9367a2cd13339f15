package eu.galriro.check.framework.util.filter;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Filters Java entities whose "unused" warnings are suppressed:
 * {@code @SuppressWarnings("unused")} (also in an array of warnings) on the
 * entity or an enclosing entity.
 */
public final class JavaSuppressWarningsUnusuedEntityFilter {

	/** Not instantiable. */
	private JavaSuppressWarningsUnusuedEntityFilter() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether "unused" warnings are suppressed for the entity. */
	public static boolean isFiltered(ShallowEntity entity) {
		for (ShallowEntity current = entity; current != null; current = current.getParent()) {
			for (ShallowEntity annotation : LanguageFeatureParser.JAVA.getAnnotations(current)) {
				if (annotation.getName() != null && annotation.getName().endsWith("SuppressWarnings")
						&& suppressesUnused(annotation)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Returns whether the annotation lists the warning "unused". */
	private static boolean suppressesUnused(ShallowEntity annotation) {
		for (IToken token : annotation.includedTokens()) {
			if (token.getType() == ETokenType.STRING_LITERAL && token.getText().equals("\"unused\"")) {
				return true;
			}
		}
		return false;
	}
}
