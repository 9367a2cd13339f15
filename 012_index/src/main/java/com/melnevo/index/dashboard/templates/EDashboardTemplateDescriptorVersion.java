package com.melnevo.index.dashboard.templates;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;

import org.checkerframework.checker.nullness.qual.NonNull;

/** An enumeration of all current and past versions of dashboard templates. */
public enum EDashboardTemplateDescriptorVersion implements IJsonFileVersion<DashboardTemplateDescriptor, Void> {

	/** Initial version. */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_9 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Void serviceDataProviderMock) {
			// Only one version exists, so no migration into it can occur.
			throw new UnsupportedOperationException();
		}
	};

	/** The newest dashboard template version. */
	public static final EDashboardTemplateDescriptorVersion CURRENT_VERSION = EDashboardTemplateDescriptorVersion
			.values()[EDashboardTemplateDescriptorVersion.values().length - 1];
}
