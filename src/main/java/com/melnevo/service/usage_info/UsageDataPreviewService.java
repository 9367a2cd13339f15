/*
 * Builds a preview of the usage data that would be collected for a given reporting option. An
 * administrator posts a UsageDataReportingOption as JSON, and a UsageDataCollector assembles the
 * content from the root storage system. The content is pretty-printed and returned inside a
 * UsageDataPreview next to a fixed target address. The nested class only carries these two values
 * as JSON for the JavaScript side.
 */
package com.melnevo.service.usage_info;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.usage_data.UsageDataCollector;
import com.melnevo.index.usage_data.UsageDataReportingOption;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Shows a preview of the sent usage data.
 *
 * @see UsageDataCollector
 */
@ASolmeRioService(id = "usage-data-preview", scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Shows a preview of the sent usage data.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "UsageDataPreview", description = "Returns the preview of the usage data we collect.")
public class UsageDataPreviewService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Access and method are checked before the body is parsed, so a rejected request never
		// reaches the collector.
		getPermissions().checkAccessAdministrativeServices();
		query.checkMethod(EHttpMethod.POST);
		UsageDataReportingOption option = parseObjectFromHttp(query,
				UsageDataReportingOption.class);

		// A fresh collector is built per request from the root storage provider and this service's
		// logger. Its result is a JSON string, which the formatting step below relies on.
		String content = new UsageDataCollector(getServiceInfo().getRootStorageSystemProvider(), getLogger())
				.collect(option);
		try {
			// The collected content is pretty-printed only for display. A SolmeRioException from
			// formatting is turned into an internal error, so the client never receives
			// half-formatted JSON.
			return serializeObjectToHttp(new UsageDataPreview(JsonUtils.prettyPrintJSON(content)), query);
		} catch (SolmeRioException e) {
			// Collection has already finished when this is thrown, so only the formatting failure
			// is reported, with its cause attached.
			throw new InternalServiceException("Failed to format JSON!", e);
		}
	}

	// Jackson writes the two fields under the keys targetUrl and content, and the web UI reads
	// these names.
	@ExportToJavaScript
	public static class UsageDataPreview {

		@SuppressWarnings("unused")
		@JsonProperty("targetUrl")
		private final String targetUrl;

		@JsonProperty("content")
		private final String content;

		/** Constructor */
		public UsageDataPreview(String content) {
			// The target is fixed here and callers cannot set it; only the content differs between
			// previews.
			targetUrl = "https://usage.example/";
			this.content = content;
		}

	}

}
