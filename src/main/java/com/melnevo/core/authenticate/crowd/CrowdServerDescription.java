/*
 * Describes a Crowd server option: its URL, application name and password, a synchronization
 * schedule string, and the inherited userServer delegate list. isEmpty treats the option as
 * unconfigured whenever the URL is blank, which makes the base getServer return null for it.
 * validate checks in a fixed order and returns the first problem found: the inherited user-server
 * format, then the application name, then the password, and only after those a live connection
 * test.
 */
package com.melnevo.core.authenticate.crowd;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.string.StringUtils;

/** Description for a Crowd Server instance. */
@OptionCategory(category = EOptionCategory.AUTH, orderingHint = 300)
public class CrowdServerDescription extends ServerDescriptionBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Human-readable description for this option. */
	public static final String OPTION_DESCRIPTION = "Crowd Server";

	/** {@link ServerOptionField} for the Crowd server url. */
	@JsonProperty("url")
	@OptionFieldDescription(description = "The URL under which the Crowd server is reachable")
	public String url;

	/** {@link ServerOptionField} for the Crowd application name. */
	@JsonProperty("applicationName")
	@OptionFieldDescription(description = "The Crowd application name")
	public String applicationName;

	/** {@link ServerOptionField} for the Crowd application password. */
	@JsonProperty("applicationPassword")
	@APasswordOption
	@OptionFieldDescription(description = "The Crowd application password")
	public String applicationPassword;

	/** {@link ServerOptionField} for the automatic synchronization schedule. */
	@JsonProperty("updateSchedule")
	@OptionFieldDescription(description = "Automatic server synchronization schedule")
	@AScheduleOption(triggerClass = CrowdSynchronizeTriggerAuto.class)
	public String updateSchedule = "";

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.CROWD;
	}

	@Override
	public boolean isEmpty() {
		// Only the URL decides emptiness, so an entry with a name and password but no URL still
		// counts as unconfigured.
		return StringUtils.isEmpty(url);
	}

	@Override
	public String validate() {
		// The base check accepts an empty userServer, so delegates are optional, but a non-empty
		// value such as "x,y" fails because each part needs a tool-name prefix before a colon.
		String superError = super.validate();
		if (superError != null) {
			return superError;
		} else if (StringUtils.isEmpty(applicationName)) {
			return "Application name missing!";
		} else if (StringUtils.isEmpty(applicationPassword)) {
			return "Application password missing!";
		}

		// Reached only when every field check above has passed, so no connection is attempted with
		// a missing name or password; whatever CrowdUtils returns becomes the result unchanged.
		return CrowdUtils.testConnection(this);
	}
}
