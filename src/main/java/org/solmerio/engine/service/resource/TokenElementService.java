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
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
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
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service for displaying content. */
@ASolmeRioService(id = "content", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the content for an element or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "BasicTokenElementInfo or List<BasicTokenElementInfo>", description = "Returns the content for the element provided after the slash. "
		+ "For recursive queries, returns a list with all contents of elements found in the sub-tree.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = TokenElementService.FORMATTED_PARAMETER_NAME, description = "If this is 'true', FormattedTokenElementInfo elements are returned. "
				+ "These are also TokenElementInfo instances but provide additional formatting information (syntax highlighting)."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = TokenElementService.PRETTY_PARAMETER_NAME, description = "If this is 'true', the code is pretty printed before delivery.") })
public class TokenElementService extends ResourceServiceBase {

	/** Factories for code link providers */
	private static final List<IFactory<ICodeLinkProvider, NeverThrownRuntimeException>> CODE_LINK_PROVIDER_FACTORIES = new ArrayList<>(
			Arrays.asList(MethodDeclarationLinkProvider::new, VariableDefinitionLinkProvider::new,
					TypeDependencyLinkProvider::new));

	/**
	 * This method allows extensions for the check to add their own
	 * {@link ICodeLinkProvider} to the check to link their analysis result to
	 * the content of the files. The provider will be called every time a file
	 * for the service is requested, so you should consider caching your
	 * information in the {@link ICodeLinkProvider} implementation if this
	 * becomes a performance problem.
	 */
	public static void registerCodeLinkProviderFactory(
			IFactory<ICodeLinkProvider, NeverThrownRuntimeException> linkProviderFactory) {
		// The list is static, so a registered factory applies to every later request in this JVM.
		// Its providers run after the three built-in ones, in registration order.
		CODE_LINK_PROVIDER_FACTORIES.add(linkProviderFactory);
	}

	/** {@value #FORMATTED_PARAMETER_NAME} */
	public static final String FORMATTED_PARAMETER_NAME = "formatted";

	/** {@value #PRETTY_PARAMETER_NAME} */
	public static final String PRETTY_PARAMETER_NAME = "pretty";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {

		boolean formatted = query.getBooleanParameter(FORMATTED_PARAMETER_NAME);
		boolean pretty = query.getBooleanParameter(PRETTY_PARAMETER_NAME);

		// Architecture artifact paths carry a prefix that the content index does not use, so it is
		// removed before the index is opened and queried.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}

		TokenElementIndex index = openContentIndex(uniformPath, historyAccessOption);

		if (!recursive) {
			TokenElementInfo element = index.getValue(uniformPath);

			// A missing single element is logged and answered with null rather than an exception.
			// Recursive queries that match nothing return an empty list instead.
			if (element == null) {
				getLogger().error("Content not found for " + uniformPath + " (" + historyAccessOption + ")");
				return null;
			}

			return completeElementInfo(element, historyAccessOption, formatted, pretty);
		} else {
			List<BasicTokenElementInfo> result = new ArrayList<>();
			// Every entry whose path starts with the given path is returned, each post-processed
			// the same way as a single element.
			for (TokenElementInfo info : index.getEntriesStartingWith(uniformPath).extractSecondList()) {
				result.add(completeElementInfo(info, historyAccessOption, formatted, pretty));
			}
			return result;
		}
	}

	/** Apply all requested post-processing to the element. */
	private BasicTokenElementInfo completeElementInfo(TokenElementInfo elementInfo,
			HistoryAccessOption historyAccessOption, boolean formatted, boolean pretty) throws ServiceException {

		if (pretty) {
			try {
				// Pretty printing comes first, so formatting and code links below are computed on
				// the printed text, not the stored text.
				String prettyCode = PrettyPrinter.format(elementInfo.getText(), elementInfo.getLanguage());

				// Line breaks are unified to "\n" before the new element is built, so its offsets
				// refer to this normalized text.
				prettyCode = StringUtils.replaceLineBreaks(prettyCode, "\n");
				// Filter deletions are remapped from the original text onto the printed text.
				// Preprocessing is not carried over and is passed as an empty list.
				elementInfo = TokenElementInfo.createWithLocalPreprocessing(elementInfo.getUniformPath(), elementInfo.getLanguage(),
						prettyCode, adjustDeletions(elementInfo.getFilterDeletions(), elementInfo.getText(), prettyCode),
						Collections.emptyList());
			} catch (ShallowParserException e) {
				// One element that fails to parse aborts the whole request, including recursive
				// ones.
				throw new InternalServiceException("Formatting failed: " + e.getMessage(), e);
			}
		}

		if (formatted) {
			return createFormattedElementInfo(elementInfo, historyAccessOption, getProjectStorageSystem(), getLogger());
		}

		return elementInfo;
	}

	/** Creates a new {@link FormattedTokenElementInfo} from the provided one. */
	public static FormattedTokenElementInfo createFormattedElementInfo(TokenElementInfo elementInfo,
			HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem projectStorage, ILogger logger) {
		FormattedTokenElementInfo info = new FormattedTokenElementInfo(elementInfo);

		// Without shallow parser support there are no entities or tokens to link, so the element
		// is returned with formatting only.
		if (!ShallowParserFactory.supportsLanguage(elementInfo.getLanguage())) {
			return info;
		}

		// Each factory creates a fresh provider per element, which matches the contract that
		// providers keep no state between calls.
		for (IFactory<ICodeLinkProvider, NeverThrownRuntimeException> factory : CODE_LINK_PROVIDER_FACTORIES) {
			try {
				factory.create().registerLinks(info, logger, projectStorage, historyAccessOption);
			} catch (Exception e) {
				logger.error("Exception while computing links for file " + elementInfo.getUniformPath(), e);
			}
		}
		return info;
	}

	/**
	 * Adjust the deletions to the pretty-printed code by mapping each deleted
	 * region to its location in the pretty-printed code. Deletions that map to
	 * no or an empty region are dropped.
	 */
	private static List<Deletion> adjustDeletions(List<Deletion> filterDeletions, String originalCode, String prettyCode) {
		// An empty list is returned as the same instance.
		if (filterDeletions.isEmpty()) {
			return filterDeletions;
		}

		LocationAdjuster adjuster = new LocationAdjuster(originalCode, prettyCode);
		List<Deletion> adjustedDeletions = new ArrayList<>();

		for (Deletion deletion : filterDeletions) {
			// Deletion end offsets are exclusive while the adjusted region is inclusive. For
			// example, deletion [10, 15) is queried as 10..14, and a mapped region 20..24 becomes
			// deletion [20, 25).
			Region mappedRegion = adjuster.getAdjustedRegion(deletion.getStartOffset(), deletion.getEndOffset() - 1);
			// A deletion with no counterpart in the printed code, or one that shrinks to an empty
			// region, is dropped.
			if (mappedRegion != null && !mappedRegion.isEmpty()) {
				adjustedDeletions
						.add(new Deletion(mappedRegion.getStart(), mappedRegion.getEnd() + 1, deletion.isGap()));
			}
		}

		return adjustedDeletions;
	}

	/**
	 * Load the source element and create a new PrettyPrinter to obtain (!) the
	 * Location adjustments
	 */
	public static LocationAdjuster getPrettyPrintingAdjuster(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException, ServiceNotFoundException, InternalServiceException {

		// Unlike processQuery, the path is used as given, and a missing element throws instead of
		// returning null.
		TokenElementIndex index = IndexUtils.openTokenElementIndex(projectStorageSystem, historyAccessOption);

		TokenElementInfo elementInfo = index.getValue(uniformPath);
		if (elementInfo == null) {
			throw new ServiceNotFoundException("Element " + uniformPath + " has no code or is a directory!");
		}

		String originalCode = elementInfo.getText();
		String prettyCode;
		try {
			// Line breaks are not normalized here as they are in completeElementInfo.
			prettyCode = PrettyPrinter.format(originalCode, elementInfo.getLanguage() );
		} catch (ShallowParserException e) {
			throw new InternalServiceException("Could not run pretty printer: " + e.getMessage(), e);
		}

		// prettyCode is always assigned at this point, because the catch block throws.
		@SuppressWarnings("null")
		LocationAdjuster adjuster = new LocationAdjuster(originalCode, prettyCode);
		return adjuster;
	}

	/** Interface to add information to {@link FormattedTokenElementInfo}s. */
	public interface ICodeLinkProvider {

		/**
		 * This method will be called for every {@link FormattedTokenElementInfo}
		 * element that is created in the service. Contract is that implementations
		 * will not have accumulated any state that can be re-used between
		 * invocations.
		 * 
		 * @param information
		 *            the information to which links need to be added.
		 * @param logger
		 *            the logger to help cope with failing link creation.
		 * @param projectStorageSystem
		 *            {@link SchemaAwareStorageSystem} for the current project.
		 * @param historyAccessOption
		 *            {@link HistoryAccessOption} to load the information
		 *            matching the version of the file that is requested.
		 */
		public void registerLinks(FormattedTokenElementInfo information, ILogger logger,
				SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
				throws StorageException;

	}
}
