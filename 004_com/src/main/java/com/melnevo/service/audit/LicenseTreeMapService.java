package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapRequestOptions;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * This Service retrieves a treemap for the results of the copyright license analysis.
 */
@ASolmeRioService(id = "copyright-license-treemap", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDoc(name = "customer-license", methods = EHttpMethod.GET, description = "The list of customer licenses that should be compared against. Comparison is case sensitive. Licenses are separated by commas.", required = true)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Service to retrieve a treemap showing results from copyright license analysis.", returnValue = "TreeMapNode|String")
public class LicenseTreeMapService extends ResourceServiceBase {

	/** Set of customer licenses */
	private Set<String> customerLicenses;

	/** Tree map builder for treemap from audit analysis */
	private LicenseTreeMapBuilder licenseTreeMapBuilder;

	/** Options of the treemap request. */
	private TreeMapRequestOptions treemapRequestOptions;

	/**
	 * Load general treemap parameters and customer licenses.
	 */
	private void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {

		// Schema of the query target, used only to parse the general treemap options below.
		MetricDirectorySchema schema = this.getMetricDirectorySchema(query.getTarget(), getProjectStorageSystem());
		List<String> customerLicensesList = query.getStringListParameter("customer-license");
		customerLicenses = new HashSet<>();
		// A missing parameter leaves the set empty, so no comment counts as containing a customer
		// license.
		if(customerLicensesList != null) {
			customerLicenses = new HashSet<>(customerLicensesList);
		}
		// The empty string is dropped because every comment contains it, which would make every
		// file light gray and exclude it from the affected counts.
		customerLicenses.remove("");

		treemapRequestOptions = TreeMapRequestOptions.createTreemapRequestOptions(query, schema, false);
	}

	@Override
	protected FilteredTreeMapWrapper processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException, BadRequestException, InternalServiceException {

		loadTreemapParameters(query);

		// Opened with the same history option as the metric directory index, so license data and
		// metrics come from the same history state.
		CopyrightLicenseIndex licenseIndex = openProjectIndex(CopyrightLicenseIndex.class, historyAccessOption);

		licenseTreeMapBuilder = new LicenseTreeMapBuilder(treemapRequestOptions.includePattern,
				treemapRequestOptions.excludePattern, openMetricDirectoryIndex(uniformPath, historyAccessOption),
				getMetricDirectorySchema(uniformPath), treemapRequestOptions.areaMetricIndex,
				treemapRequestOptions.colorMetricIndex, treemapRequestOptions.colorMetricDefaultValue,
				treemapRequestOptions.baseColor, customerLicenses, licenseIndex);
		try {
			FilteredTreeMapWrapper result = licenseTreeMapBuilder.getWrapper(uniformPath);
			// Nodes are laid out on the wrapper's treemap using the dimension taken from the
			// query, after the builder has finished.
			new MixedTreeMapAlgorithm().layout(result.getTreemap(), TreeMapServiceBase.getDimension(query));
			return result;
		} catch (TreeMapBuilderException e) {
			// Only builder failures are wrapped as an internal error; storage and bad-request
			// exceptions propagate unchanged.
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}
	}
}
