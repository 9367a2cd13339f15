package org.solmerio.engine.abap.adt;

import com.google.common.net.UrlEscapers;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EClassIncludeType;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.clone.IDeepCloneable;

/**
 * ADT resource URL using the adt:// handler. Used for linking resources in the
 * source editor of the ABAP Development Tools (ADT) in Eclipse.
 */
public class AdtResourceUrl implements IDeepCloneable {

	/** The ADT URL scheme. */
	private static final String ADT_URL_SCHEME = "adt";

	/** A format string for the resource path for ABAP classes. */
	public static final String ADT_URL_PATH_CLAS = "/sap/bc/adt/oo/classes/%s/source/main";

	/**
	 * A format string for the resource path of the CCDEF (Class Definitions)
	 * include of an ABAP class.
	 */
	public static final String ADT_URL_PATH_CLAS_CCDEF = "/sap/bc/adt/oo/classes/%s/includes/definitions";

	/**
	 * A format string for the resource path of the CCIMP (Class
	 * Implementations) include of an ABAP class.
	 */
	public static final String ADT_URL_PATH_CLAS_CCIMP = "/sap/bc/adt/oo/classes/%s/includes/implementations";

	/**
	 * A format string for the resource path of the CCAU (unit test (AUnit))
	 * include of an ABAP class.
	 */
	public static final String ADT_URL_PATH_CLAS_CCAU = "/sap/bc/adt/oo/classes/%s/includes/testclasses";

	/**
	 * A format string for the resource path of the CCMAC (macros) include of an
	 * ABAP class.
	 */
	public static final String ADT_URL_PATH_CLAS_CCMAC = "/sap/bc/adt/oo/classes/%s/includes/macros";

	/**
	 * A format string for the resource path of the CL (local type definitions)
	 * include of an ABAP class.
	 */
	public static final String ADT_URL_PATH_CLAS_CL = "/sap/bc/adt/oo/classes/%s/includes/localtypes";

	/** A format string for the resource path for an ABAP interface. */
	private static final String ADT_URL_PATH_INTF = "/sap/bc/adt/oo/interfaces/%s/source/main";

	/** A format string for the resource path for an ABAP program (report). */
	private static final String ADT_URL_PATH_PROG = "/sap/bc/adt/programs/programs/%s/source/main";

	/** A format string for the resource path for an ABAP program include. */
	private static final String ADT_URL_PATH_PROG_INCLUDE = "/sap/bc/adt/programs/includes/%s/source/main";

	/** A format string for the source resource path of an ABAP function group. */
	private static final String ADT_URL_PATH_FUGR = "/sap/bc/adt/functions/groups/%s/source/main";

	/**
	 * A format string for the source resource path of an ABAP function module.
	 * (A function module is contained in a function group as a "special type
	 * include".)
	 */
	private static final String ADT_URL_PATH_FUGR_FMODULE = "/sap/bc/adt/functions/groups/%s/fmodules/%s/source/main";

	/** A format string for the include resource path of a function group. */
	private static final String ADT_URL_PATH_FUGR_INCLUDE = "/sap/bc/adt/functions/groups/%s/includes/%s/source/main";

	/**
	 * A format string for the source resource path of an ABAP implicit
	 * enhancement.
	 */
	private static final String ADT_URL_PATH_ENHO = "/sap/bc/adt/enhancements/enhoxh/%s/source/main";

	/** Create a pair for the fragment. */
	private static final String ADT_URL_FRAGMENT = "start=%s,%s";

	/**
	 * Creates an {@link AdtResourceUrl} for an ABAP class.
	 *
	 * @param sapSystemId
	 *            the SAP system identifier of the ABAP system, hosting the
	 *            resource.
	 * @param classOrClassIncludeName
	 *            Either the name of the ABAP class or an include of an ABAP
	 *            class (for conventions on naming, see
	 *            {@link EClassIncludeType}).
	 * @param line
	 *            the line number at which the cursor should be set when opening
	 *            the resource in ADT.
	 * @param column
	 *            the column number at which the cursor should be set when
	 *            opening the resource in ADT.
	 * @throws SolmeRioException
	 *             if the passed name is neither a valid ABAP class nor a valid
	 *             class include.
	 */
	public static AdtResourceUrl createClassUrl(String sapSystemId, String classOrClassIncludeName,
			int line, int column) throws SolmeRioException {
		// Names of up to 30 characters are taken as plain class names; longer names are accepted
		// only if some include type matches them.
		if (classOrClassIncludeName.length() <= 30) {
			return new AdtResourceUrl(sapSystemId, ADT_URL_PATH_CLAS,
					classOrClassIncludeName, line, column);
		}

		// The first include type in enum order that matches wins, so overlapping patterns depend
		// on that order. The URL uses the extracted class name together with the include type's
		// own path format.
		for (EClassIncludeType includeType : EClassIncludeType.values()) {
			if (includeType.matches(classOrClassIncludeName)) {
				String className = AbapUtils.extractClassName(classOrClassIncludeName);
				return new AdtResourceUrl(sapSystemId, includeType.getAdtUrlPathFormat(),
						className, line, column);
			}
		}

		// Reached only for names longer than 30 characters that match no include type.
		throw new SolmeRioException(
				"Not a valid class name to create an ADT URL: " + classOrClassIncludeName);
	}

	/** Creates an {@link AdtResourceUrl} for an ABAP interface. */
	public static AdtResourceUrl createInterfaceUrl(String sapSystemId, String interfaceName, int line,
			int column) throws SolmeRioException {
		return new AdtResourceUrl(sapSystemId, ADT_URL_PATH_INTF, interfaceName, line, column);
	}

	/** Creates an {@link AdtResourceUrl} for an ABAP program (report). */
	public static AdtResourceUrl createProgramUrl(String sapSystemId, String programName,
			int line, int column) throws SolmeRioException {
		return new AdtResourceUrl(sapSystemId, ADT_URL_PATH_PROG, programName, line, column);
	}

	/** Creates an {@link AdtResourceUrl} for an ABAP program include. */
	public static AdtResourceUrl createProgramIncludeUrl(String sapSystemId, String includeName,
			int line, int column) throws SolmeRioException {
		return new AdtResourceUrl(sapSystemId, ADT_URL_PATH_PROG_INCLUDE, includeName, line, column);
	}

	/**
	 * Creates an {@link AdtResourceUrl} for an ABAP function group.
	 * <p>
	 * <b>Note:</b> This cannot be used to navigate to an individual function
	 * module within a function group. Use
	 * {@link #createFunctionModuleUrl(String, String, String, int, int)} for
	 * function modules.
	 */
	public static AdtResourceUrl createFunctionGroupUrl(String sapSystemId, String functionGroupName,
			int line, int column) throws SolmeRioException {
		return new AdtResourceUrl(sapSystemId, ADT_URL_PATH_FUGR, functionGroupName, line, column);
	}

	/**
	 * Creates an {@link AdtResourceUrl} for an ABAP function module inside the
	 * given <code>functionGroupName</code>. A function module is a special type
	 * of an include in ADT.
	 */
	public static AdtResourceUrl createFunctionModuleUrl(String sapSystemId, String functionGroupName, String functionModuleName,
			int line, int column) throws SolmeRioException {
		// The group name fills the first %s and the module name the second, each normalized
		// separately.
		return new AdtResourceUrl(sapSystemId, ADT_URL_PATH_FUGR_FMODULE, functionGroupName,
				functionModuleName, line, column);
	}

	/**
	 * Creates an {@link AdtResourceUrl} for an ABAP function group include
	 * inside <code>functionGroupName</code>.
	 */
	public static AdtResourceUrl createFunctionGroupIncludeUrl(String sapSystemId,
			String functionGroupName, String includeName, int line, int column)
			throws SolmeRioException {
		return new AdtResourceUrl(sapSystemId, ADT_URL_PATH_FUGR_INCLUDE, functionGroupName,
				includeName, line, column);
	}

	/** Creates an {@link AdtResourceUrl} for an ABAP implicit enhancement. */
	public static AdtResourceUrl createEnhancementUrl(String sapSystemId, String enhancementName) throws SolmeRioException {
		// No fragment is added, so this URL carries no cursor position.
		return new AdtResourceUrl(sapSystemId, ADT_URL_PATH_ENHO, enhancementName);
	}

	/**
	 * The <code>line</code> and <code>column</code> are provided for the
	 * <code>path</code>
	 */
	private AdtResourceUrl(String sapSystemId, String path, int line, int column)
			throws SolmeRioException {
		// %s prints the ints with toString, e.g. line 12 and column 4 give "start=12,4".
		String fragment = String.format(ADT_URL_FRAGMENT, line, column);
		String uriString = ADT_URL_SCHEME + "://" + sapSystemId + path + "#" + fragment;
		try {
			uri = new URI(uriString);
		} catch (URISyntaxException e) {
			throw new SolmeRioException("Malformed URL for ADT link", e);
		}
	}

	/**
	 * The <code>line</code> and <code>column</code> are provided for the
	 * <code>path</code>. The <code>path</code> is formatted with the
	 * <code>pathArg</code> using {@link String#format(String, Object...)}.
	 */
	private AdtResourceUrl(String sapSystemId, String pathFormat, String pathArg, int line, int column)
			throws SolmeRioException {
		// The name is escaped and lowercased before it is inserted, so the path never holds the
		// raw name.
		this(sapSystemId, String.format(pathFormat, normalizeAbapName(pathArg)), line, column);
	}

	/**
	 * The <code>path</code> is formatted with the <code>pathArg</code> using
	 * {@link String#format(String, Object...)}. No fragment is added.
	 */
	private AdtResourceUrl(String sapSystemId, String pathFormat, String pathArg)
			throws SolmeRioException {
		// Same URI layout as the line/column constructor, only without the "#" fragment.
		String uriString = ADT_URL_SCHEME + "://" + sapSystemId + String.format(pathFormat, normalizeAbapName(pathArg));
		try {
			uri = new URI(uriString);
		} catch (URISyntaxException e) {
			throw new SolmeRioException("Malformed URL for ADT link", e);
		}
	}

	/**
	 * The <code>line</code> and <code>column</code> are provided for the
	 * resulting <code>path</code>. The <code>path</code> is formatted with the
	 * <code>pathArg1</code> and <code>pathArg2</code> using
	 * {@link String#format(String, Object...)}.
	 */
	private AdtResourceUrl(String sapSystemId, String pathFormat, String pathArg1,
			String pathArg2, int line, int column) throws SolmeRioException {
		this(sapSystemId,
				String.format(pathFormat, normalizeAbapName(pathArg1), normalizeAbapName(pathArg2)),
				line, column);
	}

	/**
	 * Creates an {@link AdtResourceUrl} from another {@link AdtResourceUrl}.
	 * The <code>line</code> and <code>column</code> are provided for the
	 * <code>path</code> of its URI.
	 */
	public AdtResourceUrl(AdtResourceUrl url, int line, int column)
			throws SolmeRioException {
		// Only host and path are taken over; the fragment of the given URL is replaced by the new
		// line and column.
		this(url.uri.getHost(), url.uri.getRawPath(), line,
				column);
	}

	/**
	 * Normalizes an ABAP object name such that it contains only characters that
	 * are safe to refer inside an URL
	 */
	/* package */ static String normalizeAbapName(String name) {
		// Escaping runs before lowercasing, so percent escapes end up in lowercase hex. E.g.
		// "/ABC/CL_X" becomes "%2FABC%2FCL_X" and then "%2fabc%2fcl_x".
		return UrlEscapers.urlPathSegmentEscaper().escape(name).toLowerCase();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uri.toString();
	}

	/** Returns the {@link URI} represented by this instance. */
	public URI getUri() {
		return uri;
	}

	/** {@inheritDoc} */
	@Override
	public IDeepCloneable deepClone() {
		// guaranteed to be immutable
		return this;
	}

	/** The URI representation of this ADT resource location. */
	private final URI uri;
}
