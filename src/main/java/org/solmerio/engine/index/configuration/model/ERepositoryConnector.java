/*
 * Enumerates the repository connectors that import source code, each constant carrying a display
 * name, a logo path, a website link (empty for both file-system connectors), a description and an
 * account-based flag. Constants built with the four-argument constructor are account-based by
 * default; only FILE_SYSTEM and MULTI_VERSION_FILE_SYSTEM pass false explicitly. The getters
 * fulfil IConnectorEnum, and getReadableNames collects the display names of every constant in
 * declaration order.
 */
package org.solmerio.engine.index.configuration.model;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.EVersionControlSystemType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The repository connectors that allow importing source code from version
 * control systems.
 */
@ExportToJavaScript
public enum ERepositoryConnector implements IConnectorEnum<ERepositoryConnector> {

	/** TFS. */
	TFS("TFS", "images/connectors/tfs.png",
			"http://www.visualstudio.com/en-us/products/tfs-overview-vs.aspx",
			"Reads files from a Team Foundation Server (TFS) repository."),

	/** File-system. */
	FILE_SYSTEM("File System", "images/connectors/file.png", "",
			"Reads files from a directory in the local file system.", false),

	/** Git. */
	GIT(EVersionControlSystemType.GIT.getLabel(),
			"images/connectors/git.svg", "http://git-scm.com/",
			"Reads files from a Git repository. Local repositories as well as remote repositories using HTTP(S) and SSH are supported."),

	/** GitHub. */
	GITHUB("GitHub", "images/connectors/github.svg", "https://github.com/",
			"Reads code from a GitHub project and annotates pull requests."),

	/** Gerrit. */
	GERRIT("Gerrit", "images/connectors/gerrit.svg",
			"https://www.gerritcodereview.com/",
			"Reads data from a Gerrit repository and votes on reviews."),

	/** Bitbucket Cloud. */
	BITBUCKET("Bitbucket Cloud", "images/connectors/bitbucket.svg",
			"https://www.bitbucket.org/",
			"Reads data from a Bitbucket cloud repository and annotates pull requests."
					+ " Installing Melnevo's Bitbucket App is a prerequisite for this connector."),

	/** Bitbucket Server. */
	BITBUCKET_SERVER("Bitbucket Server (On-Premise)",
			"images/connectors/bitbucket.svg", "https://www.bitbucket.org/",
			"Reads data from a Bitbucket server (on-premise) repository and annotates pull requests."),

	/** GitLab. */
	GITLAB("GitLab", "images/connectors/gitlab.svg", "https://about.gitlab.com/",
			"Reads data from a GitLab repository and annotates merge requests."),

	/** SVN. */
	SVN(EVersionControlSystemType.SVN.getLabel(),
			"images/connectors/svn.svg", "http://subversion.apache.org/",
			"Reads files from a Subversion (SVN) repository. Supports file, HTTP(S), SVN, and SSH+SVN protocols."),

	/** Multi-version allows reading code of multiple versions from a filesystem . */
	MULTI_VERSION_FILE_SYSTEM("Multi-Version File System", "images/connectors/file.png", "",
			"Reads files from a directory in the local file system. "
					+ "Folder names must be numeric and are interpreted as timestamps (milliseconds since January 1, 1970 00:00:00.000 GMT).",
			false),

	/** Artifactory. */
	ARTIFACTORY("Artifactory", "images/connectors/artifactory.png",
			"https://www.jfrog.com/artifactory/",
			"Reads code in ZIP archives from a Artifactory repository. E.g. used for including code generated during a build.");

	/**
	 * Human-readable name.
	 */
	private final String readableName;

	/** Logo URL. */
	private final String logoUrl;

	/** Website URL where the user can get more information. */
	private final String websiteUrl;

	/** User-readable description of the connector including its functionality etc. */
	private final String description;

	/** Defines whether this connector selects source based on a configurable account. */
	private final boolean isAccountBased;

	/**
	 * Constructor.
	 */
	private ERepositoryConnector(String readableName, String logoUrl,
			String websiteUrl, String description, boolean isAccountBased) {
		// Values are stored exactly as given, with no null or empty checks, so an empty website
		// string stays empty and is returned as such by getWebsiteUrl.
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		this.isAccountBased = isAccountBased;
	}

	/**
	 * Constructor.
	 */
	private ERepositoryConnector(String readableName, String logoUrl,
			String websiteUrl, String description) {
		// Delegates with isAccountBased set to true, so any new constant that needs no account
		// must use the five-argument form and pass false.
		this(readableName, logoUrl, websiteUrl, description, true);
	}

	/** Returns the readable names of all repository connectors. */
	public static List<String> getReadableNames() {
		// values() keeps declaration order, so the list begins with "TFS", then "File System",
		// then the Git label; the stream's toList result cannot be modified by callers.
		return Arrays.stream(values()).map(ERepositoryConnector::getReadableName).toList();
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getLogoUrl() {
		// Returns the relative image path given at construction, for example
		// "images/connectors/git.svg" for GIT.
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
		// True for every constant except FILE_SYSTEM and MULTI_VERSION_FILE_SYSTEM, which were
		// built with false.
		return isAccountBased;
	}
}
