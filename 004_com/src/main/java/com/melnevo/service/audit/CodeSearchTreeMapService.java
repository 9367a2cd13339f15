package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapRequestOptions;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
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
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * Service to retrieve information for search results. For each file in the search scope (uniform path + include pattern
 * - exclude pattern) the hits of a (regex) pattern are calculated in the token elements from the '/content' index.
 */
@ASolmeRioService(id = "code-search-treemap", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "search-term", methods = EHttpMethod.GET, description = "The search term as a regular expression.", required = true),
		@ASolmeRioServiceParameterDoc(name = "token-classes", methods = EHttpMethod.GET, description = "Comma-separated list of token classes included in the search", required = true),
		@ASolmeRioServiceParameterDoc(name = "color-gradation", methods = EHttpMethod.GET, description = "Boolean that specifies whether color gradation is activated or not. If the parameter is missing, color gradation is deactivated.")
})
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Service to retrieve a treemap showing code search results.", returnValue = "TreeMapNode|String")
public class CodeSearchTreeMapService extends ResourceServiceBase {

	/** Name of the search term parameter. */
	public static final String SEARCH_TERM = "search-term";
	/** Name of the token classes parameter. */
	public static final String TOKEN_CLASSES = "token-classes";
	/** Name of the color gradation parameter. */
	public static final String COLOR_GRADATION = "color-gradation";

	/** REGEX pattern that files will be searched for */
	private Pattern searchPattern;

	/** Contains information regarding the token classes that should be searched */
	private Set<ETokenClass> tokenClasses;

	/** Toggles the color gradation for found results */
	private boolean isColorGradationActive;

	/** Tree map builder for treemap from code search */
	private CodeSearchTreeMapBuilder codeSearchTreeMapBuilder;

	/** Options of the treemap request. */
	private TreeMapRequestOptions treemapRequestOptions;

	/** Load general treemap parameters and search parameters. */
	private void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		MetricDirectorySchema schema = this.getMetricDirectorySchema(query.getTarget(), getProjectStorageSystem());
		treemapRequestOptions = TreeMapRequestOptions.createTreemapRequestOptions(query, schema, false);

		try {
			// A missing search term becomes an empty pattern, which the builder treats as no
			// search rather than an error.
			searchPattern = Pattern.compile(query.getStringParameter(SEARCH_TERM, ""));
		} catch (PatternSyntaxException e) {
			// Compiled here so an invalid user regex is reported as a bad request instead of
			// failing later in the builder.
			throw new BadRequestException("Invalid Regex for Search Term", e);
		}
		// Unknown class names are dropped silently; if none are known, no token is kept and
		// nothing matches.
		tokenClasses = convertToTokenClassSet(query.getStringListParameter(TOKEN_CLASSES));
		// Per the parameter doc, a missing flag means gradation is off.
		isColorGradationActive = query.getBooleanParameter(COLOR_GRADATION);
	}

	/**
	 * Converts a list of token class string representations into their respective {@link ETokenClass} enum value.
	 *
	 * @param tokenClassStrings List of token classes in string representation
	 * @return The converted set of {@link ETokenClass}
	 */
	private static Set<ETokenClass> convertToTokenClassSet(List<String> tokenClassStrings) {
		Set<ETokenClass> result = new HashSet<>();
		for (String tokenClassString : tokenClassStrings) {
			// Matching ignores case, so "COMMENT" and "comment" select the same class.
			ETokenClass tokenClass = EnumUtils.valueOfIgnoreCase(ETokenClass.class, tokenClassString);
			if (tokenClass != null) {
				result.add(tokenClass);
			}
		}
		return result;
	}

	/**
	 * Builds the code search treemap for the given path.
	 *
	 * @param query               The query instance
	 * @param uniformPath         Path to a directory or file
	 * @param historyAccessOption Reference to a history index
	 * @param recursive           Whether the children of a directory should be processed as well
	 * @return Treemap with the code search results
	 */
	@Override
	protected FilteredTreeMapWrapper processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException, BadRequestException, InternalServiceException {
		// Token elements come from the "content" index at the requested history point, matching
		// the metric directory opened below.
		TokenElementIndex tokenIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);

		// Parameters are stored in fields of this service instance, so it must not serve two
		// queries at once.
		loadTreemapParameters(query);

		codeSearchTreeMapBuilder = new CodeSearchTreeMapBuilder(treemapRequestOptions.includePattern,
				treemapRequestOptions.excludePattern, openMetricDirectoryIndex(uniformPath, historyAccessOption),
				getMetricDirectorySchema(uniformPath), treemapRequestOptions.areaMetricIndex,
				treemapRequestOptions.colorMetricIndex, treemapRequestOptions.colorMetricDefaultValue,
				treemapRequestOptions.baseColor, searchPattern, tokenIndex, tokenClasses, isColorGradationActive);
		try {
			// Building also fills the wrapper's file, line and hit totals before layout.
			FilteredTreeMapWrapper result = codeSearchTreeMapBuilder.getWrapper(uniformPath);
			// Layout places the nodes into the requested dimension; the builder only sets values
			// and colors.
			new MixedTreeMapAlgorithm().layout(result.getTreemap(), TreeMapServiceBase.getDimension(query));
			return result;
		} catch (TreeMapBuilderException e) {
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}
	}

}
