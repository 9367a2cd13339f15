package org.solmerio.engine.index.option;

/**
 * The categories that server options are grouped by when shown to the user. The order of the constants is the order
 * of the categories.
 */
public enum EOptionCategory {

	/** General server settings. */
	SERVER("Server"),

	/** Authentication (e.g. LDAP, SAML, OAuth) settings. */
	AUTH("Authentication"),

	/** Self-registration of users. */
	REGISTRATION("Registration"),

	/** Email notifications. */
	EMAIL("Email"),

	/** Git settings. */
	GIT("Git"),

	/** GitHub integration. */
	GITHUB("GitHub"),

	/** Code review integration. */
	CODE_REVIEW("Code Review"),

	/** SAP integration. */
	SAP("SAP"),

	/** The workflow of finding exclusions. */
	FINDING_EXCLUSION_WORKFLOW("Finding Exclusion Workflow"),

	/** Metric thresholds. */
	THRESHOLDS("Thresholds"),

	/** Limits of the server. */
	LIMITS("Limits"),

	/** Backups. */
	BACKUP("Backup"),

	/** Monitoring of the server. */
	MONITORING("Monitoring"),

	/** Options that belong to no other category. */
	OTHER("Other");

	/** The name shown to the user. */
	private final String name;

	/** Constructor. */
	EOptionCategory(String name) {
		this.name = name;
	}

	/** Returns the name shown to the user. */
	public String getName() {
		return name;
	}
}
