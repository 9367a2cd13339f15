package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Holds information for {@link ConnectorDescriptorBase} that is exported to JavaScript
 */
@ExportToJavaScript
public class ConnectorDescriptorTransport {

	/** The name of the connector */
	@JsonProperty("name")
	public final String name;

	/** A description of the connector for displaying in the UI */
	@JsonProperty("description")
	public final String description;

	/** A optional url that gives more information about the connector */
	@JsonProperty("url")
	public final String url;

	/** The type of the connector represented by {@link EConnectorType} */
	@JsonProperty("connectorType")
	public final EConnectorType connectorType;

	/** The enum representation of the connector */
	@JsonProperty("connectorEnum")
	public final String connectorEnum;

	/** The optional options of the connector */
	@JsonProperty("options")
	public final List<ConfigOptionDescriptorBase> options;

	/** The logo URL */
	@JsonProperty("logoUrl")
	@Nullable
	public final String logoUrl;

	/** Creates the transport object from an existing {@link ConnectorDescriptorBase} */
	public ConnectorDescriptorTransport(ConnectorDescriptorBase descriptor) {
		this.name = descriptor.getName();
		this.description = descriptor.getDescription();
		this.url = descriptor.getUrl();
		this.connectorType = descriptor.getConnectorType();
		this.connectorEnum = descriptor.connectorEnum.name();
		this.logoUrl = descriptor.getLogoUrl();
		this.options = CollectionUtils.sort(descriptor.getOptions(),
				ConfigOptionDescriptorBase.getByVisibilityComparator());
	}
}
