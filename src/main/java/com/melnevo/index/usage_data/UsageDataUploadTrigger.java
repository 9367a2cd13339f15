/*
 * Runs as an option-driven scheduled task that builds a JSON usage report with UsageDataCollector
 * and sends it by HTTP PUT to TARGET_URL. It does nothing when the triggering option is absent,
 * when sending is switched off, or when shadow mode is on in the global partition. Upload failures
 * are logged rather than thrown, so a failed upload ends the run normally.
 */
package com.melnevo.index.usage_data;

import com.melnevo.core.rest.HttpClientUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This trigger gathers usage info and uploads this usage info to
 * {@link #TARGET_URL}, unless usage reporting is disabled or shadow mode is
 * enabled.
 */
public class UsageDataUploadTrigger extends OptionScheduledTriggerBase {

	public static final String TARGET_URL = "https://usage.product.example/";

	/**
	 * Appended to both upload error messages so either failure path points the operator at blocked
	 * outbound traffic and the setting that disables the upload.
	 */
	private static final String ERROR_SUFFIX = "\nMaybe the outbound connection to " + TARGET_URL
			+ " is not allowed? You can disable this feature in the server settings.";

	@Override
	public void execute() throws StorageException {
		UsageDataReportingOption option = getTriggeringOption(UsageDataReportingOption.class);

		SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		// The null check must come first because sendUsageInfo is read from the option. The
		// shadow-mode flag is read from the global partition, which is why that partition is
		// fetched before this check.
		if (option == null || !option.sendUsageInfo || ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
			return;
		}

		UsageDataCollector usageDataCollector = new UsageDataCollector(rootStorageSystemProvider, getLogger());
		String message = usageDataCollector.collect(option);

		// Try-with-resources closes the client on every exit, including when execute throws.
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder().build()) {
			HttpPut put = new HttpPut(TARGET_URL);
			put.setEntity(new StringEntity(message, ContentType.APPLICATION_JSON));

			HttpResponse response = client.execute(put);
			// Only exactly 200 counts as success, so a 204 reply, for example, is still logged as
			// a failure.
			if (response.getStatusLine().getStatusCode() != 200) { // NOSONAR put literal
				getLogger().error("Failed to upload usage info: " + response.getStatusLine().toString() + ERROR_SUFFIX);
			}
		} catch (IOException e) {
			getLogger().error("Failed to upload usage info: " + e.getMessage() + ERROR_SUFFIX, e);
		}
	}
}
