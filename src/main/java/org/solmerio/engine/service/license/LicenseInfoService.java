package org.solmerio.engine.service.license;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Service that returns information about the license
 */
@ASolmeRioService(id = "license-info", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(
		description = "Returns license information. If the reload parameter is set this reloads the license and logs any errors into the service log.")
@ASolmeRioServiceParameterDoc(name = LicenseInfoService.RELOAD_PARAMETER, description = "Reload license information")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns information about the license.", returnValue = "LicenseInfo")
public class LicenseInfoService extends SolmeRioServiceBase {

	/** reload the license before returning it */
	protected static final String RELOAD_PARAMETER = "reload";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		query.checkMethod(EHttpMethod.GET);
		// Checked before any reload, so callers without administrative rights cannot trigger one.
		getPermissions().checkAccessAdministrativeServices();

		LicenseManager licenseManager = LicenseManager.getInstance();

		// Reload only happens on request. Any errors it causes show up in getErrors() below, so
		// they reach the response.
		if (query.getBooleanParameter(RELOAD_PARAMETER)) {
			licenseManager.reloadLicense();
		}

		// The license may be null if loading failed. The error list is sent alongside it so the
		// client can see why.
		LicenseInfo licenseInfo = new LicenseInfo(licenseManager.getLicense(), licenseManager.getLicenseLocation(),
				licenseManager.getErrors());

		return serializeObjectToHttp(licenseInfo, query);
	}

	/** Javascript-side object that represents licence information */
	@ExportToJavaScript
	public static class LicenseInfo {

		/** Information about the licence. May be null in case of an error. */
		@JsonProperty("license")
		@Nullable
		public License license;

		/** Location of the license. */
		@JsonProperty("licenseLocation")
		public String licenseLocation;

		/** Errors encountered during licence loading */
		@JsonProperty("errors")
		public ArrayList<String> errors;

		/**
		 * Constructor to initialize as frontend object
		 * 
		 * @param license
		 *            the license, may be null in case of an error
		 * @param licenseLocation
		 *            the license location
		 * @param errors
		 *            the errors
		 */
		public LicenseInfo(License license, String licenseLocation, List<String> errors) {
			this.license = license;
			this.licenseLocation = licenseLocation;
			// The errors are copied into a new ArrayList to match the field type; a null list
			// would throw here.
			this.errors = new ArrayList<>(errors);
		}

	}

}
