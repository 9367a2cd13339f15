/*
 * Describes a GitHub organization option that authenticates with a username and password. It
 * inherits the userServer delegate list and both validate methods from ServerDescriptionBase
 * unchanged. The option counts as empty if any of the organization name, username or password is
 * blank, so the base getServer returns null for a partly filled entry.
 */
package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.string.StringUtils;

/** Description for a GitHub server option instance. */
@OptionCategory(category = EOptionCategory.GITHUB, orderingHint = 1000)
public class GitHubOrganizationDescription extends ServerDescriptionBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Human-readable description for this option. */
	public static final String OPTION_DESCRIPTION = "GitHub Organization";

	/** The name of the GitHub organization this destination controls. */
	@JsonProperty("organizationName")
	@OptionFieldDescription(description = "The name of the GitHub Organization")
	public String organizationName;

	/** Basic authentication: Username */
	@JsonProperty("username")
	@OptionFieldDescription(description = "The username for GitHub authentication")
	public String username;

	/** Basic authentication: Password */
	@JsonProperty("password")
	@OptionFieldDescription(description = "The password for GitHub authentication")
	@APasswordOption
	public String password;

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.GITHUB;
	}

	@Override
	public boolean isEmpty() {
		// All three fields are required together: for example, organizationName "org1" with
		// username set but an empty password still returns true, the same as a fully blank entry.
		return StringUtils.isEmpty(organizationName) || StringUtils.isEmpty(username)
				|| StringUtils.isEmpty(password);
	}
}
