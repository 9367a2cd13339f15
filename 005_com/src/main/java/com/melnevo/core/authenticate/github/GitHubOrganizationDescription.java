/*
 * Holds the credentials of one GitHub organization as a Jackson-serialized option in the GitHub
 * category. The authentication tool is always GITHUB. The description counts as empty unless the
 * organization name, username and password are all filled in.
 */
package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This shares the GITHUB category with GitHubApplicationDescription, which uses orderingHint 500.
 */
@AOptionCategory(category = EOptionCategory.GITHUB, orderingHint = 1000)
public class GitHubOrganizationDescription extends ServerDescriptionBase {

	/** SVUID. */
	private static final long serialVersionUID = 1L;

	public static final String OPTION_DESCRIPTION = "GitHub Organization";

	/**
	 * The name of the GitHub Organization
	 */
	@JsonProperty("organizationName")
	@AOptionFieldDescription(description = "The name of the GitHub Organization")
	public String organizationName;

	/**
	 * Username for GitHub authentication
	 */
	@JsonProperty("username")
	@AOptionFieldDescription(description = "The username for GitHub authentication")
	public String username;

	/**
	 * The password for GitHub authentication.
	 */
	@JsonProperty("password")
	@AOptionFieldDescription(description = "The password for GitHub authentication")
	@APasswordOption
	public String password;

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.GITHUB;
	}

	@Override
	public boolean isEmpty() {
		// Any one empty field is enough to make the result true. For example, organization "org1"
		// with user "bot" and an empty password gives true.
		return (StringUtils.isEmpty(organizationName) || StringUtils.isEmpty(username)
				|| StringUtils.isEmpty(password));
	}

}
