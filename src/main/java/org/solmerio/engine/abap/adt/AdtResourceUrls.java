package org.solmerio.engine.abap.adt;

import com.google.common.net.UrlEscapers;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EClassIncludeType;
import org.solmerio.engine.core.core.SolmeRioException;
import org.jetbrains.annotations.VisibleForTesting;

/** Factory methods to generate links for all types of ABAP elements. */
public class AdtResourceUrls {

	/**
	 * Scheme for ADT resource urls.
	 *
	 * Example for an ADT URL:
	 *
	 * adt://<SYSID>/sap/bc/adt/programs/programs/<PROGRAM>/source/main#start=20,0
	 */
	private static final String URL_SCHEME = "adt";

	/** Path of the ADT URL for classes. */
	public static final String ADT_URL_PATH_CLAS = "/sap/bc/adt/oo/classes/%s/source/main";

	/** Path of the ADT URL for local definitions. */
	public static final String ADT_URL_PATH_CLAS_CCDEF = "/sap/bc/adt/oo/classes/%s/includes/definitions";

	/** Path of the ADT URL for local implementations. */
	public static final String ADT_URL_PATH_CLAS_CCIMP = "/sap/bc/adt/oo/classes/%s/includes/implementations";

	/** Path of the ADT URL for test units. */
	public static final String ADT_URL_PATH_CLAS_CCAU = "/sap/bc/adt/oo/classes/%s/includes/testclasses";

	/** Path of the ADT URL for macros. */
	public static final String ADT_URL_PATH_CLAS_CCMAC = "/sap/bc/adt/oo/classes/%s/includes/macros";

	/** Path of the ADT URL for class local types. */
	public static final String ADT_URL_PATH_CLAS_CL = "/sap/bc/adt/oo/classes/%s/includes/localtypes";

	/** Path of the ADT URL for interfaces. */
	private static final String ADT_URL_PATH_INTF = "/sap/bc/adt/oo/interfaces/%s/source/main";

	/** Path of the ADT URL for reports. */
	private static final String ADT_URL_PATH_PROG = "/sap/bc/adt/programs/programs/%s/source/main";

	/** Path of the ADT URL for reports includes. */
	private static final String ADT_URL_PATH_PROG_INCLUDE = "/sap/bc/adt/programs/includes/%s/source/main";

	/** Path of the ADT URL for function groups. */
	private static final String ADT_URL_PATH_FUGR = "/sap/bc/adt/functions/groups/%s/source/main";

	/** Path of the ADT URL for function modules. */
	private static final String ADT_URL_PATH_FUGR_FMODULE = "/sap/bc/adt/functions/groups/%s/fmodules/%s/source/main";

	/** Path of the ADT URL for function group includes. */
	private static final String ADT_URL_PATH_FUGR_INCLUDE = "/sap/bc/adt/functions/groups/%s/includes/%s/source/main";

	/** Path of the ADT URL for enhancements. */
	private static final String ADT_URL_PATH_ENHO = "/sap/bc/adt/enhancements/enhoxh/%s/source/main";

	/** Path of the ADT URL for DDIC domains. */
	private static final String ADT_URL_PATH_DOMA = "/sap/bc/adt/vit/wb/object_type/domadd/object_name/%s";

	/** Path of the ADT URL for DDIC data elements. */
	private static final String ADT_URL_PATH_DTEL = "/sap/bc/adt/ddic/dataelements/%s";

	/** Path of the ADT URL for DDIC structures. */
	private static final String ADT_URL_PATH_STRU = "/sap/bc/adt/ddic/structures/%s";

	/** Path of the ADT URL for DDIC tables. */
	private static final String ADT_URL_PATH_TABL = "/sap/bc/adt/vit/wb/object_type/tabldt/object_name/%s";

	/** Path of the ADT URL for DDIC table types. */
	private static final String ADT_URL_PATH_TTYP = "/sap/bc/adt/vit/wb/object_type/ttypda/object_name/%s";

	/** Path of the ADT URL for DDIC type groups. */
	private static final String ADT_URL_PATH_TYPE = "/sap/bc/adt/ddic/typegroups/%s";

	/** Path of the ADT URL for DDIC views. */
	private static final String ADT_URL_PATH_VIEW = "/sap/bc/adt/vit/wb/object_type/viewdv/object_name/%s";

	/** Path of the ADT URL for CDS Behavior Definitions */
	private static final String ADT_URL_PATH_BDEF = "/sap/bc/adt/bo/behaviordefinitions/%s";

	/** Path of the ADT URL for CDS Role Definitions */
	private static final String ADT_URL_PATH_DCLS = "/sap/bc/adt/acm/dcl/sources/%s";

	/** Path of the ADT URL for CDS Views */
	private static final String ADT_URL_PATH_DDLS = "/sap/bc/adt/ddic/ddl/sources/%s";

	/**
	 * Path of the ADT URL for CDS Service definition.
	 */
	private static final String ADT_URL_PATH_SRVD = "/sap/bc/adt/ddic/srvd/sources/%s";

	/** URI fragment format for start location (line, column). */
	private static final String LOCATION_FRAGMENT = "start=%s,%s";

	/** Create an ADT URL for the given class. */
	public static URI createClassUrl(String sapSystemId,
			String classOrClassIncludeName, int line, int column)
			throws SolmeRioException {
		// names longer than 30 characters denote class includes
		if (classOrClassIncludeName.length() <= 30) {
			return createUrl(sapSystemId, ADT_URL_PATH_CLAS,
					classOrClassIncludeName, line, column);
		}
		// Includes are checked in enum order and the first match wins, so if two patterns can
		// match the same name, the order of the constants decides the result.
		for (EClassIncludeType includeType : EClassIncludeType.values()) {
			if (includeType.matches(classOrClassIncludeName)) {
				// The include path format takes the owning class name, not the full include name.
				String className = AbapUtils
						.extractClassName(classOrClassIncludeName);
				return createUrl(sapSystemId, includeType.getAdtUrlPathFormat(),
						className, line, column);
			}
		}
		// Reached only when a name longer than 30 characters matches no include type.
		throw new SolmeRioException(
				"Not a valid class name to create an ADT URL: "
						+ classOrClassIncludeName);
	}

	/** Create an ADT URL for the given interface. */
	public static URI createInterfaceUrl(String sapSystemId,
			String interfaceName, int line, int column) throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_INTF, interfaceName, line,
				column);
	}

	/** Create an ADT URL for the given report. */
	public static URI createProgramUrl(String sapSystemId, String programName,
			int line, int column) throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_PROG, programName, line,
				column);
	}

	/** Create an ADT URL for the given report include. */
	public static URI createProgramIncludeUrl(String sapSystemId,
			String includeName, int line, int column) throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_PROG_INCLUDE, includeName,
				line, column);
	}

	/** Create an ADT URL for the given function group. */
	public static URI createFunctionGroupUrl(String sapSystemId,
			String functionGroupName, int line, int column)
			throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_FUGR, functionGroupName,
				line, column);
	}

	/** Create an ADT URL for the given function module. */
	public static URI createFunctionModuleUrl(String sapSystemId,
			String functionGroupName, String functionModuleName, int line,
			int column) throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_FUGR_FMODULE,
				functionGroupName, functionModuleName, line, column);
	}

	/** Create an ADT URL for the given function group include. */
	public static URI createFunctionGroupIncludeUrl(String sapSystemId,
			String functionGroupName, String includeName, int line, int column)
			throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_FUGR_INCLUDE,
				functionGroupName, includeName, line, column);
	}

	/** Create an ADT URL for the given enhancement. */
	public static URI createEnhancementUrl(String sapSystemId,
			String enhancementName) throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_ENHO, enhancementName);
	}

	/** Create an ADT URL for the given DDIC Domain. */
	public static URI createDdicDomainUrl(String sapSystemId,
			String ddicDomainName) throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_DOMA, ddicDomainName);
	}

	/** Create an ADT URL for the given DDIC Data Element. */
	public static URI createDdicDataElementUrl(String sapSystemId,
			String ddicDataElementName) throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_DTEL, ddicDataElementName);
	}

	/** Create an ADT URL for the given DDIC Structure. */
	public static URI createDdicStructureUrl(String sapSystemId,
			String ddicStructureName) throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_STRU, ddicStructureName);
	}

	/** Create an ADT URL for the given DDIC Table. */
	public static URI createDdicTableUrl(String sapSystemId,
			String ddicTableName) throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_TABL, ddicTableName);
	}

	/** Create an ADT URL for the given DDIC Table Type. */
	public static URI createDdicTableTypeUrl(String sapSystemId,
			String ddicTableName) throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_TTYP, ddicTableName);
	}

	/** Create an ADT URL for the given DDIC Type Group. */
	public static URI createDdicTypeGroupUrl(String sapSystemId,
			String ddicTypeGroupName) throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_TYPE, ddicTypeGroupName);
	}

	/** Create an ADT URL for the given DDIC View. */
	public static URI createDdicViewUrl(String sapSystemId, String ddicViewName)
			throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_VIEW, ddicViewName);
	}

	/** Create an ADT URL for the given CDS Behavior Definition. */
	public static URI createCdsBehaviorDefinitionUrl(String sapSystemId,
			String cdsBehaviorDefinitionName) throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_BDEF,
				cdsBehaviorDefinitionName);
	}

	/** Create an ADT URL for the given CDS Role Definition */
	public static URI createCdsRoleDefinitionEntityUrl(String sapSystemId,
			String roleDefinitionEntityName) throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_DCLS,
				roleDefinitionEntityName);
	}

	/** Create an ADT URL for the given CDS View */
	public static URI createCdsViewUrl(String sapSystemId, String viewName)
			throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_DDLS, viewName);
	}

	/** Create an ADT URL for the given CDS service definition. */
	public static URI createCdsServiceDefinitionUrl(String sapSystemId,
			String serviceDefinitionName) throws SolmeRioException {
		return createUrl(sapSystemId, ADT_URL_PATH_SRVD, serviceDefinitionName);
	}

	/** Create an ADT URL for the given path, line and column. */
	private static URI createUrl(String sapSystemId, String pathFormat,
			String pathArg, int line, int column) throws SolmeRioException {
		// Every path argument goes through normalizeAbapName before it is formatted, so slashes
		// inside a name cannot add path segments to the URL.
		return createRawUrl(sapSystemId,
				String.format(pathFormat, normalizeAbapName(pathArg)), line,
				column);
	}

	/** Create an ADT URL for the given path. */
	private static URI createUrl(String sapSystemId, String pathFormat,
			String pathArg) throws SolmeRioException {
		// Passing -1 for line and column means the URL has no location fragment.
		return createRawUrl(sapSystemId,
				String.format(pathFormat, normalizeAbapName(pathArg)), -1, -1);
	}

	/** Create an ADT URL for the given path. */
	private static URI createUrl(String sapSystemId, String pathFormat,
			String pathArg1, String pathArg2, int line, int column)
			throws SolmeRioException {
		return createRawUrl(sapSystemId,
				String.format(pathFormat, normalizeAbapName(pathArg1),
						normalizeAbapName(pathArg2)),
				line, column);
	}

	/** Change location of URL */
	public static URI forLocation(URI url, int line, int column)
			throws SolmeRioException {
		// Host and path are reused as they stand, so any existing fragment or query is dropped and
		// only the new location is set; the path is not escaped or lowercased again.
		return createRawUrl(url.getHost(), url.getRawPath(), line, column);
	}

	/**
	 * Create an ADT URL.
	 *
	 * @param line
	 *            The line or -1
	 * @param column
	 *            The column or -1
	 */
	private static URI createRawUrl(String sapSystemId, String path, int line,
			int column) throws SolmeRioException {
		try {
			StringBuilder url = new StringBuilder();
			url.append(URL_SCHEME).append("://").append(sapSystemId)
					.append(path);
			// A location is appended only when both values are non-negative; passing -1 for either
			// one leaves the URL without a fragment.
			if (line >= 0 && column >= 0) {
				url.append('#').append(String.format(LOCATION_FRAGMENT, line,
						column));
			}
			// Because the system id is put into the authority part, a value containing characters
			// not allowed there causes a URISyntaxException, which is rethrown below.
			return new URI(url.toString());
		} catch (URISyntaxException e) {
			throw new SolmeRioException("Malformed URL for ADT link", e);
		}
	}

	/** Normalize an ABAP object name to be used in an URL. */
	@VisibleForTesting
	static String normalizeAbapName(String name) {
		// Escaping comes before lowercasing, so percent escapes also come out in lowercase. For
		// example "/ABC/PROG" becomes "%2fabc%2fprog", which keeps a namespace slash inside one
		// path segment.
		return UrlEscapers.urlPathSegmentEscaper().escape(name).toLowerCase();
	}
}
