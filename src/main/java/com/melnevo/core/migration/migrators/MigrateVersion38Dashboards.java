/*
 * Renames the Python comment completeness filter of dashboard widgets to the general comment
 * completeness filter. The descriptor JSON is parsed, and each object widget's "Filters"."filters"
 * array of filter name strings is scanned and edited in place. The root is then serialized again.
 * migrateXml applies the same step to descriptors embedded in XML.
 */
package com.melnevo.core.migration.migrators;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Replaces the "Python Comment completeness" filter on dashboards by the
 * "Comment completeness" filter.
 */
public class MigrateVersion38Dashboards extends DashboardMigratorBase {

    /** The old name of the filter */
    private static final String PYTHON_COMMENT_COMPLETENESS_FILTER_NAME = "Python Comment completeness";

    /** Constructor */
    public MigrateVersion38Dashboards() {
        super(true);
    }

    @Override
    public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
        return migratePythonCommentAnalysis(descriptorJSON);
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V38;
    }

    /**
     * The existing "Python Comment completeness" filter on dashboards is replaced by the filter for "Comment
     * completeness".
     */
    public static String migratePythonCommentAnalysis(String descriptorJSON) throws MigrationException {
        JsonNode rootElement;
        try {
            rootElement = JsonUtils.deserializeFromJson(descriptorJSON);
        } catch (SolmeRioException e) {
            // A parse failure becomes a checked MigrationException, so callers of both
            // migrateDescriptorJSON and migrateXml must handle it.
            throw new MigrationException(e);
        }

        ArrayNode widgets = (ArrayNode) rootElement.get("widgets");
        // With no widgets there is nothing to rename, so the input text is returned as given
        // rather than reserialized.
        if (widgets == null) {
            return descriptorJSON;
        }

        for (JsonNode widgetElement : widgets) {
            if (widgetElement.isObject()) {
                processFiltersOfWidget((ObjectNode) widgetElement);
            }
        }

        return rootElement.toString();
    }

    private static void processFiltersOfWidget(ObjectNode widget) {
        JsonNode filters = widget.get("Filters");
        if (filters == null || !filters.isObject()) {
            return;
        }
        JsonNode filterItems = filters.get("filters");
        if (filterItems == null || !filterItems.isArray()) {
            return;
        }

        ArrayNode filterArray = (ArrayNode) filterItems;
        if (filterArray.size() > 0) {
            processFilterItems(filterArray);
        }
    }

    /**
     * Only the first match of each kind is kept. If the array holds no other comment completeness
     * filter, a copy of the Python filter is appended with its name part replaced. The Python
     * filter is removed in both cases, so no duplicate is added. Example: ["a/Python Comment
     * completeness"] becomes ["a/Comment completeness"], while ["x/Comment completeness",
     * "y/Python Comment completeness"] just loses its second entry.
     */
    private static void processFilterItems(ArrayNode filterItems) {
        JsonNode standardCommentAnalysisFilter = null;
        JsonNode pythonCommentAnalysisFilter = null;

        // Note: filters are matched by the ending of their full names
        for (JsonNode nextFilter : filterItems) {
            String filterName = nextFilter.asText();

            // The Python name itself ends with "Comment completeness", so the second test keeps it
            // out of the standard match.
            if (standardCommentAnalysisFilter == null && filterName.endsWith("Comment completeness")
                    && !filterName.endsWith(PYTHON_COMMENT_COMPLETENESS_FILTER_NAME)) {
                standardCommentAnalysisFilter = nextFilter;
            }

            if (pythonCommentAnalysisFilter == null
                    && filterName.endsWith(PYTHON_COMMENT_COMPLETENESS_FILTER_NAME)) {
                pythonCommentAnalysisFilter = nextFilter;
            }
        }

        if (standardCommentAnalysisFilter == null && pythonCommentAnalysisFilter != null) {
            String newFilter = pythonCommentAnalysisFilter.asText()
                    .replace(PYTHON_COMMENT_COMPLETENESS_FILTER_NAME, "Comment completeness");
            filterItems.add(newFilter);
        }

        if (pythonCommentAnalysisFilter != null) {
            // Appending first is harmless because the new entry goes to the end and does not shift
            // the index of the found node.
            filterItems.remove(indexOf(filterItems, pythonCommentAnalysisFilter));
        }
    }

    /**
     * Returns the position of the very same node object, not merely an equal one, or -1 when it is
     * absent.
     */
    private static int indexOf(ArrayNode arrayNode, JsonNode jsonNode) {
        int i = 0;
        for (JsonNode nextFilter : arrayNode) {
            if (nextFilter == jsonNode) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public static String migrateXml(String xml) throws MigrationException {
        return migrateDescriptorJSONContent(xml, MigrateVersion38Dashboards::migratePythonCommentAnalysis);
    }
}
