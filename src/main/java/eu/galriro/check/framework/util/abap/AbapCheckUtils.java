package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for ABAP checks. */
public final class AbapCheckUtils {

	/** The subtypes of the event blocks (processing blocks triggered by the runtime). */
	public static final Set<String> EVENT_TYPES = Set.of("initialization", "start-of-selection",
			"end-of-selection", "top-of-page", "end-of-page", "load-of-program", "at selection-screen",
			"at line-selection", "at user-command", "at pf", "get", "top-of-page during line-selection");

	/** The subtypes of processing blocks that may declare their own (local) data. */
	private static final Set<String> LOCAL_SCOPES = Set.of("method", "form", "function", "module");

	/** The subtypes of types whose declarations belong to the program (global). */
	private static final Set<String> GLOBAL_TYPES = Set.of("report", "program", "function-pool");

	/**
	 * The comment line of a function module interface that marks it as
	 * remote-enabled (RFC).
	 */
	private static final Pattern RFC_META_COMMENT = Pattern.compile(
			"(?im)^\\*\".*(remote-enabled|remote enabled|remotefähig|remote-fähig|rfc-enabled)");

	/**
	 * Names of classes, programs or files that implement the database access
	 * layer; database operations are expected there.
	 */
	private static final Pattern DATABASE_LAYER_NAME = Pattern.compile(
			"(?i).*(_db_|_dao|dao_|_persist|persistence|db_access|_dbl_).*");

	/** Not instantiable. */
	private AbapCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the texts of the start tokens of the statement, without the final
	 * period, joined by single blanks (e.g. {@code CALL METHOD zcl_auth=>check}).
	 */
	public static String getNormalizedStartTokensText(ShallowEntity statement, ICheckContext context) {
		StringBuilder text = new StringBuilder();
		for (IToken token : statement.ownStartTokens()) {
			if (token.getType() == ETokenType.DOT) {
				break;
			}
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append(token.getText());
		}
		return text.toString();
	}

	/** Returns whether the function module source marks the module as remote-enabled (RFC). */
	public static boolean hasMetaCommentForRfcEnablement(String sourceText) {
		return RFC_META_COMMENT.matcher(sourceText).find();
	}

	/** Returns whether the lines of a function module source mark the module as remote-enabled (RFC). */
	public static boolean hasMetaCommentForRfcEnablement(List<String> sourceLines) {
		return hasMetaCommentForRfcEnablement(String.join("\n", sourceLines));
	}

	/** Returns whether the statement calls one of the function modules with the given names (case ignored). */
	public static boolean isFunctionCallOfAny(ShallowEntity statement, String... functionNames) {
		Optional<FunctionCallInfo> call = LanguageFeatureParser.ABAP.getFunctionCallInfo(statement);
		if (call.isEmpty()) {
			return false;
		}
		for (String name : functionNames) {
			if (name.equalsIgnoreCase(call.get().getFunctionName())) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the entity belongs to the program level (outside of any processing block or class). */
	public static boolean isEntityWithinGlobalScope(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		return parent == null || (parent.getType() == EShallowEntityType.MODULE)
				|| (parent.getType() == EShallowEntityType.TYPE && GLOBAL_TYPES.contains(parent.getSubtype()));
	}

	/** Returns whether the entity stands directly in a method, form, function module or module. */
	public static boolean isEntityWithinLocalValidScope(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		return parent != null && parent.getType() == EShallowEntityType.METHOD
				&& LOCAL_SCOPES.contains(parent.getSubtype());
	}

	/** Returns whether the entity stands directly in a class or interface. */
	public static boolean isEntityWithinClassScope(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		return parent != null && parent.getType() == EShallowEntityType.TYPE
				&& !GLOBAL_TYPES.contains(parent.getSubtype());
	}

	/**
	 * Returns whether database operations of the entity are expected and not
	 * reported: the file, or the class or processing block containing the
	 * entity, belongs to the database access layer by its name (e.g.
	 * {@code ZCL_ORDER_DAO}).
	 */
	public static boolean isIgnoredForDatabaseChecks(ShallowEntity entity, List<ShallowEntity> abstractSyntaxTree,
			String uniformPath) {
		if (DATABASE_LAYER_NAME.matcher(uniformPath).matches()) {
			return true;
		}
		for (ShallowEntity parent = entity.getParent(); parent != null; parent = parent.getParent()) {
			if ((parent.getType() == EShallowEntityType.TYPE || parent.getType() == EShallowEntityType.METHOD)
					&& parent.getName() != null
					&& DATABASE_LAYER_NAME.matcher(parent.getName().toLowerCase(Locale.ROOT)).matches()) {
				return true;
			}
		}
		return false;
	}
}
