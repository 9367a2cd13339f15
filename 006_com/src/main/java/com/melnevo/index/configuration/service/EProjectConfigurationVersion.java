/*
 * Lists each supported project configuration format from 22 to 30 as an enum constant, each with
 * its own migrate rewrite of the configuration text. Version 23 changes the text by plain string
 * substitution. Version 24 makes a round trip through two model classes. Versions 25 to 30 hand
 * the text to a dedicated static migration class. Version 22 refuses to migrate at all.
 */
package com.melnevo.index.configuration.service;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.ProjectVersion25ConnectorIdentifierMigration;
import com.melnevo.index.migration.ProjectVersion26ConnectorMergeRequestMigration;
import com.melnevo.index.migration.ProjectVersion27GitHubConnectorMigration;
import com.melnevo.index.migration.ProjectVersion28PolarionDocumentNameDocumentIdMigration;
import com.melnevo.index.migration.ProjectVersion29AzureDevOpsMoreWorkItemLinksMigration;
import com.melnevo.index.migration.ProjectVersion30GranularityToStartDateMigration;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationMigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;

/** Supported file versions for {@link ProjectConfiguration} */
public enum EProjectConfigurationVersion implements IJsonFileVersion<ProjectConfiguration> {

    /** Project version 22 (as indicated by <code>formatVersion</code>) */
    PROJECT_CONFIGURATION_VERSION_22 {
        @Override
        public String migrate(String xml) throws MigrationException {
            // Throws an unchecked exception, not MigrationException, so a caller that catches only
            // MigrationException will not handle a version 22 input here.
            throw new UnsupportedOperationException();
        }
    },
    /** Project version 23 (as indicated by <code>formatVersion</code>) */
    PROJECT_CONFIGURATION_VERSION_23 {
        @Override
        public String migrate(String json) {
            // Puts a default analysisGranularity object in front of the connectors key. The
            // inserted text ends with a comma and the connectors key itself, so that key is kept.
            // String.replace changes every occurrence of the quoted token, not just the first.
            // Text without that token comes back unchanged.
            return json.replace("\"connectors\"", """
                    "analysisGranularity" : {
                        "ageBoundaries" : [ '< 30 days ago', '< 90 days ago' ],
                        "branchConfigurations" : [ {
                          "branchNamePattern" : "main|master|trunk|release.*",
                          "periodicitySeconds" : [ 0, 0, 0 ]
                        }, {
                          "branchNamePattern" : ".*",
                          "periodicitySeconds" : [ 0, 0, 0 ]
                        } ]
                      },
                      "connectors\"""");
        }
    },
    /** Project version 24 (as indicated by <code>formatVersion</code>) */
    PROJECT_CONFIGURATION_VERSION_24 {
        @Override
        public String migrate(String json) throws MigrationException {
            try {
                // Parses the whole configuration into the unmigrated model. The migrated model
                // built from it on the next step decides what the output contains.
                V89ProjectConfigurationUnmigrated unmigrated = (V89ProjectConfigurationUnmigrated) JsonUtils
                        .deserializeFromJson(json,
                        V89ProjectConfigurationUnmigrated.class);
                return JsonUtils.serializeToJSON(new V89ProjectConfigurationMigrated(unmigrated));
            } catch (JsonSerializationException e) {
                // Wraps any parse or write failure so callers see only the MigrationException that
                // migrate declares, with the original as its cause.
                throw new MigrationException(e);
            }
        }
    },
    /** Project version 25 (as indicated by <code>formatVersion</code>) */
    PROJECT_CONFIGURATION_VERSION_25 {
        @Override
        public String migrate(String json) throws MigrationException {
            try {
                // Versions 25 to 30 all work this way: a static helper does the rewrite, and its
                // JsonSerializationException is rethrown as MigrationException.
                return ProjectVersion25ConnectorIdentifierMigration.migrate(json);
            } catch (JsonSerializationException e) {
                throw new MigrationException(e);
            }
        }
    },
    /** Project version 26 (as indicated by <code>formatVersion</code>) */
    PROJECT_CONFIGURATION_VERSION_26 {
        @Override
        public String migrate(String json) throws MigrationException {
            try {
                return ProjectVersion26ConnectorMergeRequestMigration.migrate(json);
            } catch (JsonSerializationException e) {
                throw new MigrationException(e);
            }
        }
    },
    /** Project version 27 (as indicated by <code>formatVersion</code>) */
    PROJECT_CONFIGURATION_VERSION_27 {
        @Override
        public String migrate(String json) throws MigrationException {
            try {
                // Only the helper's JsonSerializationException is caught here. Any other exception
                // the helper throws passes through unchanged.
                return ProjectVersion27GitHubConnectorMigration.migrate(json);
            } catch (JsonSerializationException e) {
                throw new MigrationException(e);
            }
        }
    },
    /** Project version 28 (as indicated by <code>formatVersion</code>) */
    PROJECT_CONFIGURATION_VERSION_28 {
        @Override
        public String migrate(String json) throws MigrationException {
            try {
                return ProjectVersion28PolarionDocumentNameDocumentIdMigration.migrate(json);
            } catch (JsonSerializationException e) {
                throw new MigrationException(e);
            }
        }
    },
    /** Project version 29 (as indicated by <code>formatVersion</code>) */
    PROJECT_CONFIGURATION_VERSION_29 {
        @Override
        public String migrate(String json) throws MigrationException {
            try {
                return ProjectVersion29AzureDevOpsMoreWorkItemLinksMigration.migrate(json);
            } catch (JsonSerializationException e) {
                throw new MigrationException(e);
            }
        }
    },
    /** Project version 30 (as indicated by <code>formatVersion</code>) */
    PROJECT_CONFIGURATION_VERSION_30 {
        @Override
        public String migrate(String json) throws MigrationException {
            try {
                // This is the last constant, so CURRENT_VERSION below resolves to it.
                // CURRENT_VERSION is taken from declaration order, so a newer version only becomes
                // current if it is appended after this one.
                return ProjectVersion30GranularityToStartDateMigration.migrate(json);
            } catch (JsonSerializationException e) {
                throw new MigrationException(e);
            }
        }
    };

    /** The current file version */
    public static final EProjectConfigurationVersion CURRENT_VERSION =
            EProjectConfigurationVersion.values()[EProjectConfigurationVersion.values().length - 1];
}
