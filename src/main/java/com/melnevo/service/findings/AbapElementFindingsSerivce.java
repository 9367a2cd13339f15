/*
 * Resolves an ABAP object named in the request target as OBJTYPE/OBJNAME to a uniform path, then
 * hands that path to the inherited findings query and returns the findings serialized as XML. The
 * type comes from the first path element. The name is looked up in the project's path lookup
 * index, first by exact path and then by suffix, and the candidates are filtered to files of that
 * type. For function groups, 'SAPL' is inserted after any namespace, and the result is widened to
 * the containing folder with recursive matching. An empty target queries the root path
 * recursively.
 */
package com.melnevo.service.findings;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns all findings for an ABAP element.
 *
 * @see ElementFindingsService
 */
@ASolmeRioService(id = "abap-findings/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns findings for an ABAP source object, function group, or project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<TrackedFinding>", description =
		"Returns the findings for the element provided in the query target in the form OBJTYPE/OBJNAME, e.g. 'PROG/ZTEST' or 'FUGR/!ABC!MY_FUNCTION_GROUP'. "
				+ "If the target is empty, returns all findings for the given project. "
				+ "Filter parameters allow to only retrieve findings in a specific category and/or group.")
public class AbapElementFindingsSerivce extends ElementFindingsService {

	/**
	 * Pattern used to parse object names with an optional namespace.
	 */
	private static final Pattern NAMESPACED_OBJECT_PATTERN = Pattern.compile("(![^!]+!)?(.*)");

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		String uniformPath = "";
		boolean recursive = true;

		// Cleans the target and drops one trailing slash, so 'PROG/ZTEST/' and 'PROG/ZTEST'
		// resolve alike. An empty result keeps the empty root path and recursive matching.
		String sourceObject = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		if (!StringUtils.isEmpty(sourceObject)) {
			recursive = false;

			// Type and name both come from the same target: 'FUGR/!ABC!MY_FUNCTION_GROUP' gives
			// type FUGR and name '!ABC!MY_FUNCTION_GROUP'.
			EAbapObjectType objectType = parseObjectType(sourceObject);
			String abapFileName = UniformPathUtils.getElementName(sourceObject);

			if (objectType == EAbapObjectType.FUGR) {
				// Inserts 'SAPL' between the optional namespace and the rest, so
				// '!ABC!MY_FUNCTION_GROUP' becomes '!ABC!SAPLMY_FUNCTION_GROUP'. Without a
				// namespace, 'MYGRP' becomes 'SAPLMYGRP', because the missing first group turns
				// into an empty string. The second group accepts any text, so find always
				// succeeds.
				Matcher matcher = NAMESPACED_OBJECT_PATTERN.matcher(abapFileName);
				CCSMAssert.isTrue(matcher.find(), "The namespace pattern did not apply to the name " + abapFileName);
				abapFileName = StringUtils.emptyIfNull(matcher.group(1)) + "SAPL" + matcher.group(2);
			}

			List<String> paths = lookupAbapObject(historyAccessOption, abapFileName);
			// Takes any candidate of the requested type, so with several matches the chosen path
			// is not fixed. When no candidate has that type, the request fails with a not-found
			// error.
			uniformPath = paths.stream().filter(path -> isOfType(path, objectType)).findAny()
					.orElseThrow(() -> new ServiceNotFoundException("Source object not found."));

			if (objectType == EAbapObjectType.FUGR) {
				// Drops the last path segment, so the path names the folder holding the function
				// group file rather than the file itself.
				uniformPath = StringUtils.removeLastPart(uniformPath, '/');

				// The function modules are children of the function group.
				// Hence we need child matching.
				recursive = true;
			}
		}

		Object findings = processQuery(query, uniformPath, historyAccessOption, recursive);
		return new HttpResult(EMimeType.XML, XmlSerializationUtils.serializeToXML(findings));
	}

	/** Returns the type identifier in the first path element of the query target. */
	private static EAbapObjectType parseObjectType(String queryTarget) throws BadRequestException {
		try {
			// Enum valueOf is exact and case-sensitive, so an unknown or lowercase type such as
			// 'fugr' raises IllegalArgumentException, which becomes a bad request here.
			return EAbapObjectType.valueOf(UniformPathUtils.extractProject(queryTarget));
		} catch (IllegalArgumentException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the paths of the ABAP files with the specified object name.
	 */
	private List<String> lookupAbapObject(HistoryAccessOption historyAccessOption, String objectName)
			throws StorageException {
		PathLookupIndex lookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);

		// The exact lookup of the name plus '.abap' comes first. Only when it finds nothing are
		// paths ending in the name plus ').abap' searched.
		Optional<Pair<String, List<String>>> result = lookupIndex.lookupPath(objectName + ".abap");
		if (result.isPresent()) {
			// optimal case if prefix parsing already yields the correct path.
			return result.get().getSecond();
		}

		return lookupIndex.lookupSuffix(objectName + ").abap");
	}

	/**
	 * Checks if path points to a file of the specified object type.
	 * Returns false if both do not match and for invalid ABAP paths.
	 */
	private boolean isOfType(String uniformPath, EAbapObjectType objType) {
		// Paths the ABAP parser rejects are logged and count as non-matching, so one unparseable
		// candidate does not fail the whole request.
		ParsedAbapElementPath parsedPath;
		try {
			parsedPath = new ParsedAbapElementPath(uniformPath, false);
		} catch (SolmeRioException e) {
			getLogger().error(e.getMessage());
			return false;
		}

		return parsedPath.getElementName().getObjectType() == objType;
	}

}
