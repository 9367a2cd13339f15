package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Builds a treemap showing results from copyright license analysis.
 * 
 */
@ASolmeRioService(id = "copyright-license-treemap", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDoc(name = LicenseService.CUSTOMER_LICENSE, methods = EHttpMethod.GET, description = LicenseService.CUSTOMER_LICENSE_DESCRIPTION, required = true)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Service to retrieve a treemap showing results from copyright license analysis.", returnValue = "TreeMapNode|String")
public class LicenseTreeMapService extends TreeMapServiceBase<TreeMapNode> {

	/**
	 * The list of customer licenses that should be displayed different in the
	 * treemap
	 */
	private Set<String> customerLicenses;

	/**
	 * Loads the list of customer licenses in addition to the standard
	 * parameters.
	 */
	@Override
	protected void loadTreemapParameters(HttpQuery query) throws BadRequestException, StorageException,
			InternalServiceException {
		// The base call sets the patterns, metric indices, default value and base color that
		// computeTreemapNode passes to the builder.
		super.loadTreemapParameters(query);
		List<String> customerLicensesList = query.getStringListParameter(LicenseService.CUSTOMER_LICENSE);
		// Starting from an empty set means a missing parameter gives no customer licenses instead
		// of a null set.
		customerLicenses = new HashSet<>();
		if (customerLicensesList != null) {
			customerLicenses = new HashSet<>(customerLicensesList);
		}
		// A blank name must go because the builder tests names with String.contains, which is true
		// for "" on every comment, so every UNDEFINED entry would turn grey and be named by it.
		customerLicenses.remove("");
	}

	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// The license index and the metric directory are opened with the same history option, so
		// both describe the same project state.
		CopyrightLicenseIndex licenseIndex = openProjectIndex(CopyrightLicenseIndex.class, historyAccessOption);
		LicenseTreeMapBuilder licenseTreeMapBuilder = new LicenseTreeMapBuilder(includePattern, excludePattern,
				openMetricDirectoryIndex(uniformPath, historyAccessOption), getMetricDirectorySchema(uniformPath),
				areaMetricIndex, colorMetricIndex, colorMetricDefaultValue, baseColor, customerLicenses, licenseIndex);
		return licenseTreeMapBuilder.buildTreeMap(uniformPath);
	}

}
