// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.icons;

import javax.swing.Icon;

import com.intellij.openapi.util.IconLoader;

/** Platform icons, loaded by path; the stand-in ships no icon files, so these are placeholders unless the host adds them. */
public final class AllIcons {

	private AllIcons() {
	}

	/** Action icons. */
	public static final class Actions {
		/** Collapse all. */
		public static final Icon Collapseall = IconLoader.getIcon("/actions/collapseall.png");
		/** Expand all. */
		public static final Icon Expandall = IconLoader.getIcon("/actions/expandall.png");
		/** New. */
		public static final Icon New = IconLoader.getIcon("/actions/new.png");
		/** Refresh. */
		public static final Icon Refresh = IconLoader.getIcon("/actions/refresh.png");

		private Actions() {
		}
	}

	/** General icons. */
	public static final class General {
		/** Autoscroll from source. */
		public static final Icon AutoscrollFromSource = IconLoader.getIcon("/general/autoscrollFromSource.png");
		/** Error. */
		public static final Icon Error = IconLoader.getIcon("/general/error.png");
		/** Warning. */
		public static final Icon Warning = IconLoader.getIcon("/general/warning.png");

		private General() {
		}
	}

	/** Node icons. */
	public static final class Nodes {
		/** Web. */
		public static final Icon PpWeb = IconLoader.getIcon("/nodes/ppWeb.png");

		private Nodes() {
		}
	}

	/** Run configuration icons. */
	public static final class RunConfigurations {
		/** Test error. */
		public static final Icon TestError = IconLoader.getIcon("/runConfigurations/testError.png");
		/** Test failed. */
		public static final Icon TestFailed = IconLoader.getIcon("/runConfigurations/testFailed.png");
		/** Test ignored. */
		public static final Icon TestIgnored = IconLoader.getIcon("/runConfigurations/testIgnored.png");
		/** Test passed. */
		public static final Icon TestPassed = IconLoader.getIcon("/runConfigurations/testPassed.png");
		/** Test unknown. */
		public static final Icon TestUnknown = IconLoader.getIcon("/runConfigurations/testUnknown.png");

		private RunConfigurations() {
		}
	}

	/** Tool window icons. */
	public static final class Toolwindows {
		/** Changes. */
		public static final Icon ToolWindowChanges = IconLoader.getIcon("/toolwindows/toolWindowChanges.png");

		private Toolwindows() {
		}
	}
}
