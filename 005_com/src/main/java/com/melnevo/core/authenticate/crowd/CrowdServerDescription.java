/*
 * Holds the settings of one Crowd server, in the AUTH option category: the URL, the application
 * name and password, and a synchronization schedule, each read from the JSON key of the same name.
 * isEmpty looks only at the URL. validate runs the base checks, then requires the application name
 * and the password, and only when all of these pass does it try a live connection through
 * CrowdUtils. Each step returns its error message at once, and null means the step passed.
 */
package com.melnevo.core.authenticate.crowd;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.string.StringUtils;

/** Description of a Crowd server. */
@AOptionCategory(category = EOptionCategory.AUTH, orderingHint = 300)
public class CrowdServerDescription extends ServerDescriptionBase {

    /** Version. */
    private static final long serialVersionUID = 1;

    public static final String OPTION_DESCRIPTION = "Crowd Server";

    /** URL option. */
    @JsonProperty("url")
    @AOptionFieldDescription(description = "The URL under which the Crowd server is reachable")
    public String url;

    /** Application name option. */
    @JsonProperty("applicationName")
    @AOptionFieldDescription(description = "The Crowd application name")
    public String applicationName;

    /** Application password option. */
    @JsonProperty("applicationPassword")
    @APasswordOption
    @AOptionFieldDescription(description = "The Crowd application password")
    public String applicationPassword;

    /** Automatic update schedule. */
    @JsonProperty("updateSchedule")
    @AOptionFieldDescription(description = "Automatic server synchronization schedule")
    @AScheduleOption(triggerClass = CrowdSynchronizeTriggerAuto.class)
    public String updateSchedule = "";

    /** {@inheritDoc} */
    @Override
    public EAuthenticationTool getAuthenticationTool() {
        // Ties this description to the CROWD tool, the same constant that CrowdAuthenticator and
        // CrowdProvider report.
        return EAuthenticationTool.CROWD;
    }

    /**
     * Returns whether the server is defined or empty.
     */
    @Override
    public boolean isEmpty() {
        // The URL alone decides emptiness, so a description that has a name and a password but a
        // null or empty URL still counts as empty.
        return StringUtils.isEmpty(url);
    }

    @Override
    public String validate() {
        // The first error found wins, so the cheap local checks run before the network test and a
        // failing base check means no connection attempt.
        String superError = super.validate();
        if (superError != null) {
            return superError;
        }
        if (StringUtils.isEmpty(applicationName)) {
            return "Application name missing!";
        }

        if (StringUtils.isEmpty(applicationPassword)) {
            return "Application password missing!";
        }

        // Reached only when both credentials are present, and the result of the connection test
        // becomes the validation result, read under the same null-means-valid rule.
        return CrowdUtils.testConnection(this);
    }

}
