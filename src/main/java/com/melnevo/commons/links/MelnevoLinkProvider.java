package com.melnevo.commons.links;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base for all link providers. It normalizes the base URL once, so every subclass can append
 * relative paths directly.
 */
public class MelnevoLinkProvider {

    protected final String baseUrl;

    public MelnevoLinkProvider(String baseUrl) {
        // A null or empty base URL is replaced by a placeholder host. Links stay well-formed and
        // show plainly that no base URL is configured, instead of becoming relative paths.
        if (StringUtils.isEmpty(baseUrl)) {
            baseUrl = "https://no-melnevo-base-url-configured-in-melnevo-server-options.com";
        }

        this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
    }

    /**
     * Creates a link to our static findings badge service with the given values.
     */
    public String createStaticFindingsBadgeUrl(int addedFindings, int inChangedCodeFindings, int removedFindings) {
        String badgeServiceUrl = "api/badges/findings/static";
        return baseUrl + badgeServiceUrl + "?added=" + addedFindings + "&changed=" + inChangedCodeFindings
                + "&removed=" + removedFindings;
    }

    /**
     * Creates a link to our static spec items badge service with the given value.
     */
    public String createStaticSpecItemsBadgeUrl(int affectedSpecItems) {
        String badgeServiceUrl = "api/badges/spec-items/static";
        return baseUrl + badgeServiceUrl + "?affectedItems=" + affectedSpecItems;
    }

    /**
     * Creates a link to our static test gap badge service with the given values.
     */
    public String createStaticTgaBadgeUrl(double ratio, int testedChurn, int untestedChange, int untestedAddition) {
        String badgeServiceUrl = "api/badges/test-gap/static";
        // The ratio is appended through Java's double-to-string conversion. For example, 0.5
        // becomes "0.5", and very small values can come out in exponent form such as "1.0E-4".
        return baseUrl + badgeServiceUrl + "?ratio=" + ratio + "&testedChurn=" + testedChurn + "&untestedChange="
                + untestedChange + "&untestedAddition=" + untestedAddition + "&format=assessment";
    }

    /**
     * Creates a link to our static commit alerts badge service with the given value.
     */
    public String createStaticCommitAlertsBadgeUrl(int commitAlerts) {
        String badgeServiceUrl = "api/badges/commit-alerts/static";
        return baseUrl + badgeServiceUrl + "?commitAlerts=" + commitAlerts;
    }

    /**
     * Creates a link to the melnevo logo.
     */
    public String createMelnevoLogoLink() {
        return baseUrl + "images/melnevo-logo-gray-text.png";
    }

    /**
     * Creates a link to the melnevo logo for Bitbucket Server notifications.
     */
    public String createMelnevoLogoLinkForBitbucketServer() {
        return baseUrl + "images/melnevo-logo-gray-text-bitbucket.png";
    }

    /**
     * Creates a link to the melnevo notification logo.
     */
    public String createMelnevoNotificationLogoLink() {
        return baseUrl + "images/notification-logo.png";
    }

}
