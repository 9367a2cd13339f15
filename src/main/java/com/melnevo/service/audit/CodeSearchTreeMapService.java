package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * A service for handling the web ui treemap for the code search menu entry.
 */
@ASolmeRioService(id = "code-search-treemap", scopes = {
		ESolmeRioServiceScope.PROJECT}, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = CodeSearchTreeMapService.SEARCH_TERM, methods = {
				EHttpMethod.GET}, description = "The search term as a regular expression.", required = true),
		@ASolmeRioServiceParameterDoc(name = CodeSearchTreeMapService.TOKEN_CLASSES, methods = {
				EHttpMethod.GET}, description = "Comma-separated list of token classes included in the search", required = true),
		@ASolmeRioServiceParameterDoc(name = CodeSearchTreeMapService.COLOR_GRADATION, methods = {
				EHttpMethod.GET}, description = "Boolean that specifies whether color gradation is activated or not. If the parameter is missing, color gradation is deactivated.")})
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Service to retrieve a treemap showing code search results.", returnValue = "TreeMapNode|String")
public class CodeSearchTreeMapService extends TreeMapServiceBase<TreeMapNode> {

	/** Parameter for the search term specified by the user. */
	public static final String SEARCH_TERM = "search-term";

	/** The token classes that should be included in the search. */
	public static final String TOKEN_CLASSES = "token-classes";

	/**
	 * Parameter that specifies if color gradation in the treemap should be
	 * activated. If the parameter is missing, color gradation is deactivated.
	 */
	public static final String COLOR_GRADATION = "color-gradation";

	/** The specified Regex as a Pattern object */
	private Pattern searchPattern;

	/**
	 * A set specifying which token classes will be included in the search.
	 */
	private Set<ETokenClass> tokenClasses;

	/**
	 * If true, the color gradation of the treemap is activated. I.e. the more
	 * search matches the darker the color.
	 */
	private boolean isColorGradationActive;

	@Override
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		// The base parameters must be loaded first; computeTreemapNode uses the include, exclude,
		// metric and color fields set there.
		super.loadTreemapParameters(query);

		try {
			// A missing term becomes an empty pattern, which the builder treats as "no search".
			this.searchPattern = Pattern.compile(query.getStringParameter(SEARCH_TERM, ""));
		} catch (PatternSyntaxException e) {
			// Bad regex is reported as a client error, not a server failure.
			throw new BadRequestException("Invalid Regex for Search Term", e);
		}

		// Unknown class names are dropped, so a list of only unknown names gives an empty set and
		// every file's filtered string is empty.
		this.tokenClasses = convertToTokenClassSet(query.getStringListParameter(TOKEN_CLASSES));
		// A missing parameter means gradation stays off.
		this.isColorGradationActive = query.getBooleanParameter(COLOR_GRADATION);
	}

	/**
	 * Converts a list of strings into a set of ETokenClass values. Unknown
	 * names are ignored.
	 *
	 * @param tokenClassStrings
	 *            list of strings.
	 *
	 * @return set of ETokenClass values.
	 */
	private static Set<ETokenClass> convertToTokenClassSet(List<String> tokenClassStrings) {
		Set<ETokenClass> result = new HashSet<>();

		for (String tokenClassString : tokenClassStrings) {
			// Names match the enum ignoring case; "comment" and "COMMENT" give the same class.
			ETokenClass tokenClass = EnumUtils.valueOfIgnoreCase(ETokenClass.class, tokenClassString);

			if (tokenClass == null) {
				continue;
			}

			result.add(tokenClass);
		}

		return result;
	}

	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// Tokens are read at the same history point as the metric directory, so counts match the
		// shown tree.
		TokenElementIndex tokenIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);

		CodeSearchTreeMapBuilder codeSearchTreemapBuilder = new CodeSearchTreeMapBuilder(includePattern,
				excludePattern, openMetricDirectoryIndex(uniformPath, historyAccessOption),
				getMetricDirectorySchema(uniformPath), areaMetricIndex, colorMetricIndex, colorMetricDefaultValue,
				baseColor, searchPattern, tokenIndex, tokenClasses, isColorGradationActive);
		return codeSearchTreemapBuilder.buildTreeMap(uniformPath);
	}

}
