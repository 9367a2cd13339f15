package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.LicenseInfoElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioService(id = "license", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDoc(name = LicenseService.CUSTOMER_LICENSE, methods = EHttpMethod.GET, description = LicenseService.CUSTOMER_LICENSE_DESCRIPTION, required = true)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Service to retrieve all licenses sorted by criticality", returnValue = "List<LicenseInfoElement>")
public class LicenseService extends SolmeRioServiceBase {

	/** Comma separated list of license names */
	public static final String CUSTOMER_LICENSE = "customer-license";
	public static final String CUSTOMER_LICENSE_DESCRIPTION = "The list of customer licenses that should be compared against. "
			+ "Comparison is case sensitive. Licenses are separated by commas.";

	/** {@inheritDoc} */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The history option decides which state of the project the index is read from, and it is
		// handed to getLicenses unchanged.
		HistoryAccessOption historyOption = determineHistoryOption(query);

		List<String> customerLicensesList = query.getStringListParameter(CUSTOMER_LICENSE);
		// A set drops repeated names, so "MIT,MIT" is tested once.
		Set<String> customerLicenses = new HashSet<>(customerLicensesList);
		// A blank item, as from "MIT,,GPL", is removed so it is not used as a match term.
		customerLicenses.remove("");

		return serializeObjectToHttp(getLicenses(historyOption, customerLicenses), query);
	}

	private List<LicenseInfoElement> getLicenses(HistoryAccessOption historyOption, Set<String> customerLicenses)
			throws StorageException {
		CopyrightLicenseIndex index = openProjectIndex(CopyrightLicenseIndex.class, historyOption);
		PairList<String, LicenseInfoElement> pairList = index.getAllEntries();

		List<LicenseInfoElement> result = new ArrayList<>();
		// Only the values are used; the keys of the index entries are discarded.
		for (LicenseInfoElement licenseInfoElement : pairList.extractSecondList()) {
			// An entry is kept only when its comment holds none of the names: with {"MIT"}, a
			// comment "Licensed under MIT" drops out while "Apache 2.0" stays.
			if (!StringUtils.containsOneOf(licenseInfoElement.getComment(), customerLicenses)) {
				result.add(licenseInfoElement);
			}
		}

		// Sorting uses the natural ordering of LicenseInfoElement, so the output order is whatever
		// its compareTo defines.
		Collections.sort(result);
		return result;
	}

}
