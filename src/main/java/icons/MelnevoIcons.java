/*
 * Collects the plugin's Swing icons as static constants grouped by where they appear, so callers
 * reference a field instead of loading images; two icons come from bundled image files, the rest
 * reuse platform icons.
 */
package icons;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class MelnevoIcons {
    /**
     * IconLoader resolves this path as a classpath resource, so the image has to ship under
     * /icons/actions.
     */
    public final static Icon MELNEVO = IconLoader.getIcon("/icons/actions/melnevo.png");

    public static class ToolWindows {
        public final static Icon FINDINGS = IconLoader.getIcon("/icons/window/findings.png");
        public final static Icon PRE_COMMIT_RESULTS = IconLoader.getIcon("/icons/window/pre-commit-results.png");
    }

    public static class Actions {
        public final static Icon REFRESH = AllIcons.Actions.Refresh;
        public final static Icon FOLLOW_SELECTION = AllIcons.General.AutoscrollFromSource;
        public final static Icon FETCH_PRECOMMIT_RESULTS = AllIcons.Toolwindows.ToolWindowChanges;
        public final static Icon OPEN_IN_BROWSER = AllIcons.Nodes.PpWeb;
    }

    public static class Nodes {
        /**
         * Uses the same platform icon as Actions.FETCH_PRECOMMIT_RESULTS, so both look alike.
         */
        public final static Icon TARGET_SLOT = AllIcons.Toolwindows.ToolWindowChanges;
        public final static Icon YELLOW_FINDING = AllIcons.General.Warning;
        public final static Icon RED_FINDING = AllIcons.General.Error;
    }

	/**
	 * Each state borrows a test-run result icon: passed, failed, ignored, error, unknown.
	 */
	public static class States {
		public static final Icon REACHABLE = AllIcons.RunConfigurations.TestPassed;
		public static final Icon DISABLED = AllIcons.RunConfigurations.TestFailed;
		public static final Icon NOT_CONFIGURED = AllIcons.RunConfigurations.TestIgnored;
		public static final Icon UNREACHABLE = AllIcons.RunConfigurations.TestError;
		public static final Icon PENDING = AllIcons.RunConfigurations.TestUnknown;
	}
}
