/*
 * Serves stored code content for one file, or for every file under a path prefix, from the token
 * element index. processQuery reads the flags, strips any architecture path prefix and opens the
 * index. It then passes each element through completeElementInfo, which pretty prints first
 * (remapping the filter deletions to the new text) and formats second. Formatting wraps the
 * element and runs one fresh code link provider per factory in the static, shared factory list,
 * which registerCodeLinkProviderFactory can extend. getPrettyPrintingAdjuster is a static helper
 * that rebuilds the same original-to-pretty offset mapping from any project storage, so callers
 * outside the service can move locations into pretty-printed text.
 */
package org.solmerio.engine.service.resource;

import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.prettyprint.PrettyPrinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.resource.code_links.MethodDeclarationLinkProvider;
import org.solmerio.engine.service.resource.code_links.TypeDependencyLinkProvider;
import org.solmerio.engine.service.resource.code_links.VariableDefinitionLinkProvider;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.string.StringUtils;

/** Service providing access to the TokenElementIndex. */
@ASolmeRioService(id = "content", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the content for an element or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TokenElementInfo or List<TokenElementInfo>", description = "Returns the content for the element provided after the slash. "
		+ "For recursive queries, returns a list with all contents of elements found in the sub-tree.")
@ASolmeRioServiceParameterDocs(
		{
				@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = TokenElementService.FORMATTED_PARAMETER_NAME, description = "If this is 'true', FormattedTokenElementInfo elements are returned. "
						+ "These are also TokenElementInfo instances but provide additional formatting information (syntax highlighting)."),
				@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = TokenElementService.PRETTY_PARAMETER_NAME, description = "If this is 'true', the code is pretty printed before delivery.") }) 
public class TokenElementService extends ResourceServiceBase {

	/** Factories producing ICodeLinkProvider elements. */
	private static final List<IFactory<ICodeLinkProvider, NeverThrownRuntimeException>> CODE_LINK_PROVIDER_FACTORIES = new ArrayList<>(
			Arrays.asList(MethodDeclarationLinkProvider::new,
					VariableDefinitionLinkProvider::new,
					TypeDependencyLinkProvider::new));

	/** Enables extension by additional link providers. */
	public static void registerCodeLinkProviderFactory(
			IFactory<ICodeLinkProvider, NeverThrownRuntimeException> factory) {
		// The list is static, so a registered factory applies to every later formatted request of
		// every instance. It is appended after the three built-in providers, so its links are
		// registered last.
		CODE_LINK_PROVIDER_FACTORIES.add(factory);
	}

	// Referenced both by the parameter doc annotation and by processQuery, so the documented name
	// and the name actually read stay the same.
	public static final String FORMATTED_PARAMETER_NAME = "formatted";

	public static final String PRETTY_PARAMETER_NAME = "pretty";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException, ServiceException {

		boolean formatted = query.getBooleanParameter(FORMATTED_PARAMETER_NAME);
		boolean pretty = query.getBooleanParameter(PRETTY_PARAMETER_NAME);

		// additional processing to support querying architecture metrics
		// files for creating code links
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			// The prefix is stripped before the index is opened and queried, so the lookup uses
			// the plain file path.
			uniformPath = ArchitectureMetricsUtils
					.removeArchitecturePathPrefix(uniformPath);
		}

		// Opened with the caller's history option, so both the single and the recursive lookup
		// read the same snapshot.
		TokenElementIndex index = openContentIndex(uniformPath,
				historyAccessOption);

		if (!recursive) {
			TokenElementInfo element = index.getValue(uniformPath);
			// A missing element is logged and answered with null rather than an exception, unlike
			// getPrettyPrintingAdjuster, which throws ServiceNotFoundException for the same case.
			if (element == null) {
				getLogger()
						.error("Content not found for " + uniformPath + " ("
								+ historyAccessOption + ")");
				return null;
			}

			return completeElementInfo(element, historyAccessOption, formatted,
					pretty);
		}

		ArrayList<TokenElementInfo> result = new ArrayList<TokenElementInfo>();
		// Collects the values of all index entries whose key starts with uniformPath. If nothing
		// matches, an empty list is returned, not null.
		for (TokenElementInfo info : index.getEntriesStartingWith(uniformPath)
				.extractSecondList()) {
			// Each element is completed separately, so one pretty printing failure aborts the
			// whole recursive request.
			result.add(completeElementInfo(info, historyAccessOption, formatted,
					pretty));
		}
		return result;
	}

	/**
	 * Completes an element by potentially pretty printing and formatting the
	 * element
	 */
	private TokenElementInfo completeElementInfo(TokenElementInfo elementInfo,
			HistoryAccessOption historyAccessOption, boolean formatted,
			boolean pretty) throws ServiceException {
		// Pretty printing runs before formatting, so highlighting and code links are computed on
		// the pretty text rather than the stored text.
		if (pretty) {
			try {
				String prettyCode = PrettyPrinter.format(elementInfo.getText(),
						elementInfo.getLanguage());
				// Line breaks are normalized to "\n" before the new info is built, so all later
				// offsets refer to this exact string.
				prettyCode = StringUtils.replaceLineBreaks(prettyCode, "\n");
				// The deletions must be remapped because their offsets point into the original
				// text and would be wrong for the pretty text.
				elementInfo = TokenElementInfo.createWithLocalPreprocessing(
						elementInfo.getUniformPath(),
						elementInfo.getLanguage(), prettyCode,
						adjustDeletions(elementInfo.getFilterDeletions(),
								elementInfo.getText(), prettyCode),
						Collections.emptyList());
			} catch (ShallowParserException e) {
				// A parser failure is reported as an internal service error instead of falling
				// back to the unformatted text.
				throw new InternalServiceException(
						"Formatting failed: " + e.getMessage(), e);
			}

		}
		if (formatted) {
			return createFormattedElementInfo(elementInfo, historyAccessOption);
		}
		return elementInfo;
	}

	/**
	 * Transforms a regular {@link TokenElementInfo} into a
	 * {@link FormattedTokenElementInfo}
	 */
	private TokenElementInfo createFormattedElementInfo(
			TokenElementInfo elementInfo,
			HistoryAccessOption historyAccessOption) {

		FormattedTokenElementInfo info = new FormattedTokenElementInfo(
				elementInfo);

		// For languages the shallow parser cannot handle, the wrapped info is returned without any
		// code links.
		if (!ShallowParserFactory.supportsLanguage(elementInfo.getLanguage())) {
			return info;
		}

		for (IFactory<ICodeLinkProvider, NeverThrownRuntimeException> factory : CODE_LINK_PROVIDER_FACTORIES) {
			try {
				// A new provider is created for every element. Any exception from one provider is
				// only logged, so the remaining providers still run and the element is still
				// delivered.
				factory.create().registerLinks(info, getLogger(),
						getProjectStorageSystem(), historyAccessOption);
			} catch (Exception e) {
				getLogger().error(
						"Exception while computing links for file "
								+ elementInfo.getUniformPath(),
						e);
			}
		}

		return info;
	}

	/**
	 * Adjusts the deletion elements to reflect the pretty printed file.
	 * 
	 * @param filterDeletions
	 *            The filterDeletions of the original file.
	 * @param originalCode
	 *            The original code.
	 * @param prettyCode
	 *            The pretty printed code.
	 */
	private static List<Deletion> adjustDeletions(
			List<Deletion> filterDeletions, String originalCode,
			String prettyCode) {
		// An empty list is returned unchanged, and no adjuster is built for it.
		if (filterDeletions.isEmpty()) {
			return filterDeletions;
		}

		LocationAdjuster adjuster = new LocationAdjuster(originalCode,
				prettyCode);

		List<Deletion> adjustedDeletions = new ArrayList<Deletion>();
		for (Deletion deletion : filterDeletions) {
			// Deletion end offsets are exclusive, but the adjusted region is inclusive. The end is
			// therefore reduced by one here and increased by one again below. For example,
			// deletion [10,15) covers characters 10 to 14; if these map to 12 to 16, the result is
			// [12,17).
			Region mappedRegion = adjuster.getAdjustedRegion(
					deletion.getStartOffset(), deletion.getEndOffset() - 1);
			// Deletions whose text has no mapped region, or only an empty one, are dropped. The
			// gap flag is carried over unchanged.
			if (mappedRegion != null && !mappedRegion.isEmpty()) {
				adjustedDeletions.add(new Deletion(mappedRegion.getStart(),
						mappedRegion.getEnd() + 1, deletion.isGap()));
			}
		}
		return adjustedDeletions;
	}

	/**
	 * Returns a {@link LocationAdjuster} to convert locations of the original
	 * file to positions within the pretty-printed file.
	 * 
	 * @param uniformPath
	 *            the file containing the information.
	 * @param historyAccessOption
	 *            the history access option for the TokenElementIndex.
	 * @param projectStorageSystem
	 *            the project storage with the TokenElementIndex containing the
	 *            infos.
	 */
	public static LocationAdjuster getPrettyPrintingAdjuster(
			String uniformPath, HistoryAccessOption historyAccessOption,
			SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException, ServiceNotFoundException,
			InternalServiceException {

		// The index is opened from the storage system passed in, not from a service instance,
		// which is why this method can be static.
		TokenElementIndex index = IndexUtils.openTokenElementIndex(
				projectStorageSystem, historyAccessOption);

		// Directories have no entry in this index, so they land in the not-found case just like
		// unknown paths.
		TokenElementInfo elementInfo = index.getValue(uniformPath);
		if (elementInfo == null) {
			throw new ServiceNotFoundException("Element " + uniformPath
					+ " has no code or is a directory!");
		}

		String originalCode = elementInfo.getText();
		String prettyCode;
		try {
			prettyCode = PrettyPrinter.format(originalCode,
					elementInfo.getLanguage());
		} catch (ShallowParserException e) {
			throw new InternalServiceException(
					"Could not run pretty printer: " + e.getMessage(), e);
		}

		// The adjuster maps offsets in the stored text to offsets in the pretty-printed text. Its
		// input is the same pair of texts that completeElementInfo uses when pretty printing.
		LocationAdjuster adjuster = new LocationAdjuster(originalCode,
				prettyCode);
		return adjuster;
	}

	/** Registers a link provider that is used during code retrieval. */
	public interface ICodeLinkProvider {

		/** Registers links within the provided info object. */
		void registerLinks(FormattedTokenElementInfo info, ILogger logger,
				SchemaAwareStorageSystem projectStorageSystem,
				HistoryAccessOption historyAccessOption) throws StorageException;
	}

}
