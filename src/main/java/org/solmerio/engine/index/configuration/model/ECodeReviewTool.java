package org.solmerio.engine.index.configuration.model;

/**
 * Supported code review tools.
 */
@Deprecated
public enum ECodeReviewTool implements IConnectorEnum<ECodeReviewTool> {

	/** Crucible */
	CRUCIBLE("Crucible", "images/connectors/crucible.png", "https://www.atlassian.com/software/crucible",
			"Loads code reviews from Atlassian Crucible.", true);

	/** The readable name */
	private final String readableName;

	/** The URL of the logo to display alongside the connector name. */
	private final String logoUrl;

	/** The URL of the connector's website. */
	private final String websiteUrl;

	/** The description. */
	private final String description;

	/** Whether this connector uses account credentials. */
	private final boolean isAccountBased;

	/** Constructor */
	private ECodeReviewTool(String readableName, String logoUrl, String websiteUrl, String description,
			boolean isAccountBased) {
		// There is only one constructor, so every constant must state isAccountBased explicitly.
		// CRUCIBLE is account based.
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		this.isAccountBased = isAccountBased;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getLogoUrl() {
		// The logo is a relative path such as "images/connectors/crucible.png", not an absolute
		// URL.
		return logoUrl;
	}

	/** {@inheritDoc} */
	@Override
	public String getWebsiteUrl() {
		return websiteUrl;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return description;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isAccountBased() {
		return isAccountBased;
	}
}
