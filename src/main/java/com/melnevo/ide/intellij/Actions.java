/*
 * Holds constant strings in two nested holders: action group ids, each built from the plugin's
 * package plus an actionGroups segment, and short action place names.
 */
package com.melnevo.ide.intellij;

/**
 * Definitions for actions grouped by several categories.
 */
public class Actions {

    /**
     * Action group ids.
     */
    public static class GroupIds {

        public static final String FINDINGS_FETCHING = "com.melnevo.ide.intellij.actionGroups.findingsFetching";

        public static final String PRE_COMMIT_RESULTS_VIEWING = "com.melnevo.ide.intellij.actionGroups.preCommitResultsViewing";

        public static final String EDITOR_FINDINGS = "com.melnevo.ide.intellij.actionGroups.editorFindings";

        public static final String MELNEVO_RESULTS = "com.melnevo.ide.intellij.actionGroups.melnevoResults";

    }

    /**
     * Action places.
     */
    public static class Places {

        /**
         * Place names are bare words with no package prefix, unlike the group ids above.
         */
        public static final String FINDINGS_TOOL_WINDOW = "FindingsToolWindow";

        public static final String PRE_COMMIT_RESULTS_TOOL_WINDOW = "PreCommitResultsToolWindow";

        public static final String EDITOR_GUTTER = "EditorGutter";
    }
}
