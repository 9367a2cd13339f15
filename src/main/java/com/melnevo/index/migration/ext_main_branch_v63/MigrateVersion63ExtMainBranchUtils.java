/*
 * Works out one default branch name for a project from its connector configurations, for the
 * version 63 migrators that replace the EXT_MAIN_BRANCH marker. Each connector whose type matches
 * a known ERepositoryConnector readable name contributes its "Default branch name" option. When
 * that option is empty, the connector contributes a fixed name for its connector kind instead. The
 * distinct names must come down to exactly one.
 */
package com.melnevo.index.migration.ext_main_branch_v63;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.migration.IStorageMigrator;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

class MigrateVersion63ExtMainBranchUtils {

    /** Marker name of the external main branch that is replaced by the default branch. */
    /* package */ static final String EXT_MAIN_BRANCH = "##ext-main-branch##";

    /**
     * Determine the default branch of the project based on the connector
     * configurations.
     */
    /* package */ static String determineDefaultBranch(IStorageMigrator.MigrationContext migrationContext) {
        ProjectConfiguration projectConfiguration = migrationContext.get(ProjectConfiguration.class);
        Set<String> defaultBranches = new HashSet<>();

        // Collecting into a set removes duplicates, so two Git connectors that both give "master"
        // count as one choice.
        for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
            getDefaultBranchName(connector).ifPresent(defaultBranches::add);
        }

        // Zero names happen when no connector type is recognised, and two or more happen when
        // connectors disagree; both are reported through CCSMAssert.fail.
        if (defaultBranches.size() != 1) {
            CCSMAssert.fail("Unable to determine default branch for project " + projectConfiguration.getId()
                    + ". Expected a single choice but got the following branches: " + defaultBranches);
        }

        return defaultBranches.iterator().next();
    }

    /**
     * Matches by readable name rather than by enum constant name, and returns null for an
     * unrecognised type.
     */
    private static ERepositoryConnector determineConnectorEnum(String connectorType) {
        for (ERepositoryConnector value : ERepositoryConnector.values()) {
            if (value.getReadableName().equals(connectorType)) {
                return value;
            }
        }

        return null;
    }

    private static Optional<String> getDefaultBranchName(ConnectorConfiguration connector) {
        ERepositoryConnector connectorEnum = determineConnectorEnum(connector.getType());
        // An unrecognised connector type does not contribute a branch, so it cannot affect the
        // single-choice check.
        if (connectorEnum == null) {
            return Optional.empty();
        }

        String defaultBranchName = connector.getOptionValue("Default branch name");
        // Boolean.valueOf is true only for "true" in any letter case, so a missing option counts
        // as disabled.
        boolean isBranchingEnabled = Boolean.valueOf(connector.getOptionValue("Enable branch analysis"));

        if (StringUtils.isEmpty(defaultBranchName)) {
            // An empty default branch name is only allowed when branch analysis is off; the
            // connector then contributes the fixed name for its kind.
            CCSMAssert.isFalse(isBranchingEnabled, "No default branch configured but branching is enabled.");
            return Optional.of(getDefaultBranchNameForUnBranchedMode(connectorEnum));
        }

        CCSMAssert.isNotEmpty(defaultBranchName, "Default branch name can't be empty.");
        return Optional.of(defaultBranchName);
    }

    /**
     * TFS maps to "main", SVN to "trunk", both file system kinds to "default", and the Git-style
     * hosts and Artifactory to "master". Any other connector kind fails the assertion.
     */
    private static String getDefaultBranchNameForUnBranchedMode(ERepositoryConnector connectorEnum) {
        switch (connectorEnum) {
            case TFS:
                return "main";
            case GIT:
            case GITHUB:
            case GITLAB:
            case BITBUCKET:
            case BITBUCKET_SERVER:
            case GERRIT:
                return "master";
            case SVN:
                return "trunk";
            case FILE_SYSTEM:
            case MULTI_VERSION_FILE_SYSTEM:
                return "default";
            case ARTIFACTORY:
                return "master";
            default:
                CCSMAssert.fail("Unable to determine default branch for connector: " + connectorEnum);
                return null;
        }
    }
}
