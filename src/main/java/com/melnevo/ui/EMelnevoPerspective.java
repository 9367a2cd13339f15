package com.melnevo.ui;

import com.melnevo.ui.activity.MelnevoActivityPerspective;
import com.melnevo.ui.admin.MelnevoAdminPerspective;
import com.melnevo.ui.architecture.MelnevoArchitecturePerspective;
import com.melnevo.ui.audit.MelnevoAuditPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;
import com.melnevo.ui.base.MelnevoPerspectiveDescriptor;
import com.melnevo.ui.code.MelnevoCodePerspective;
import com.melnevo.ui.compare.MelnevoComparePerspective;
import com.melnevo.ui.dashboard.MelnevoDashboardPerspective;
import com.melnevo.ui.delta.MelnevoDeltaPerspective;
import com.melnevo.ui.findings.MelnevoFindingsPerspective;
import com.melnevo.ui.issues.MelnevoIssuesPerspective;
import com.melnevo.ui.metrics.MelnevoMetricsPerspective;
import com.melnevo.ui.model_compare.MelnevoModelComparePerspective;
import com.melnevo.ui.project.MelnevoProjectsPerspective;
import com.melnevo.ui.project_activity.ProjectActivityChart;
import com.melnevo.ui.reports.ReportsPerspective;
import com.melnevo.ui.rules.MelnevoRulesPerspective;
import com.melnevo.ui.search.MelnevoSearchPerspective;
import com.melnevo.ui.system.MelnevoSystemPerspective;
import com.melnevo.ui.tasks.MelnevoTasksPerspective;
import com.melnevo.ui.tests.MelnevoTestsPerspective;
import com.melnevo.ui.user.MelnevoUserPerspective;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Enumeration of existing perspectives.
 */
public enum EMelnevoPerspective {

	/** The perspective to view the health of the different projects. */
	DASHBOARD("Dashboard", "dashboard", "ts.dashboard.MelnevoDashboardPerspective", true, false,
			MelnevoDashboardPerspective.class, "chart pie"),

	/** The perspective to view the activity in a project. */
	ACTIVITY("Activity", "activity", "ts.activity.MelnevoActivityPerspective", true, true,
			MelnevoActivityPerspective.class, "code branch"),

	/** The perspective to view findings. */
	FINDINGS("Findings", "findings", "ts.findings.MelnevoFindingsPerspective", true, true,
			MelnevoFindingsPerspective.class, "exclamation triangle"),

	/** The perspective to view metrics and code structure. */
	METRICS("Metrics", "metrics", "ts.metrics.MelnevoMetricsPerspective", true, true,
			MelnevoMetricsPerspective.class, "percent"),

	/** The perspective to view test related metrics. */
	TESTS("Tests", "tests", "ts.tests.MelnevoTestsPerspective", true, true, MelnevoTestsPerspective.class,
			"check circle outline"),

	/** The perspective to view the raw code. */
	CODE("Code", "code", "ts.code.MelnevoCodePerspective", false, true, MelnevoCodePerspective.class, ""),

	/** The perspective to view issues. */
	ISSUES("Issues", "issues", "ts.issues.MelnevoIssuesPerspective", true, true,
			MelnevoIssuesPerspective.class, "list alternate outline"),

	/** The perspective for task management. */
	TASKS("Tasks", "tasks", "ts.tasks.MelnevoTasksPerspective", true, true, MelnevoTasksPerspective.class,
			"tasks"),

	/** The perspective for audits. Only registered if audits are licensed. */
	AUDIT("Audit", "audit", "ts.audit.MelnevoAuditPerspective", true, true,
			MelnevoAuditPerspective.class, "eye"),

	/** The perspective where different elements can be compared. */
	COMPARE("Compare", "compare", "ts.compare.MelnevoComparePerspective", false, false,
			MelnevoComparePerspective.class, ""),

	/** The perspective where different models can be compared with one another. */
	MODEL_COMPARE("Model Compare", "model-compare", "ts.model_compare.MelnevoModelComparePerspective", false,
			false, MelnevoModelComparePerspective.class, ""),

	/** The perspective to view the architecture. */
	ARCHITECTURE("Architecture", "architecture", "ts.architecture.MelnevoArchitecturePerspective", true,
			true, MelnevoArchitecturePerspective.class, "sitemap"),

	/** The perspective to view deltas. */
	DELTA("Delta", "delta", "ts.delta.MelnevoDeltaPerspective", true, true, MelnevoDeltaPerspective.class,
			"chart line"),

	/** The perspective to view projects. */
	PROJECTS("Projects", "project", "ts.project.MelnevoProjectsPerspective", true, false,
			MelnevoProjectsPerspective.class, ServicePermissions::mayAccessProjectsPerspective, "th list"),

	/** The perspective to view the system status. */
	SYSTEM("System", "system", "ts.system.MelnevoSystemPerspective", true, false, MelnevoSystemPerspective.class,
			ServicePermissions::mayViewSystemStatus, "database"),

	/** The perspective for administration. */
	ADMIN("Admin", "admin", "ts.admin.MelnevoAdminPerspective", true, false, MelnevoAdminPerspective.class,
			permissions -> permissions.mayAccessAdminPerspective() || permissions.mayAccessProjectsPerspective(),
			"hashtag"),

	/** The perspective to search. */
	SEARCH("Search", "search", "ts.search.MelnevoSearchPerspective", false, false,
			MelnevoSearchPerspective.class, ""),

	/** Perspective to manage system users. */
	USER("Users", "user", "ts.user.MelnevoUserPerspective", false, false, MelnevoUserPerspective.class,
			""),

	/** Perspective to view the project activity chart. */
	PROJECT_ACTIVITY_CHART("Project Activity Chart", "projectactivity",
			"ts.project_activity.ProjectActivityChart", false, false, ProjectActivityChart.class, ""),

	/** Reports perspective, shown in the navigation bar only if its feature toggle is set. */
	REPORTS("Reports", "reports", "ts.reports.ReportsPerspective",
			EFeatureToggle.ENABLE_REPORTS_PERSPECTIVE.isEnabled(), false,
			ReportsPerspective.class, "window restore outline"),

	/** Rules perspective; not shown in the navigation bar. */
	RULES("Rules", "rules", "ts.rules.MelnevoRulesPerspective", false, false,
			MelnevoRulesPerspective.class, "");

	/** The default perspective. */
	public static final EMelnevoPerspective DEFAULT = DASHBOARD;

	/** The descriptor about the perspective. */
	private final MelnevoPerspectiveDescriptor perspectiveDescriptor;

	/** Creates an {@link EMelnevoPerspective} that is always visible. */
	EMelnevoPerspective(String displayName, String simpleName, String entryPoint, boolean visible,
						  boolean projectSpecific, Class<? extends MelnevoPerspectiveBase> perspectiveClass,
						  String iconClass) {
		// The visibility check always returns true, so the perspective is never hidden by
		// permissions, only by the visible flag.
		this(displayName, simpleName, entryPoint, visible, projectSpecific, perspectiveClass, permissions -> true,
				iconClass);
	}

	/**
	 * Creates an {@link EMelnevoPerspective} to be used with the given displayName in the tab titles, the given
	 * simpleName for linking, the given fully qualified classname of the TypeScript entry point, whether to show the
	 * perspective in the main navigator menu, whether the perspective is project specific, the perspective class, a
	 * check whether to show the perspective in the menu or not and the icon class.
	 */
	EMelnevoPerspective(String displayName, String simpleName, String entryPoint, boolean visible,
						  boolean projectSpecific,
						  Class<? extends MelnevoPerspectiveBase> perspectiveClass,
						  MelnevoPerspectiveDescriptor.IPerspectiveVisibilityCheck visibilityCheck,
						  String iconClass) {
		// The enum constant name is passed as the descriptor's first argument, so renaming a
		// constant changes what the descriptor stores under that name.
		this.perspectiveDescriptor = new MelnevoPerspectiveDescriptor(this.name(), displayName, simpleName,
				entryPoint, visible, projectSpecific, perspectiveClass, visibilityCheck, iconClass);
	}

	/** Returns the display name of the perspective. */
	public String getDisplayName() {
		return perspectiveDescriptor.getDisplayName();
	}

	/** Returns the HTML page name for this page. */
	public String getHtmlPageName() {
		// The page name is the descriptor's page, which becomes the prefix of every link built by
		// createLink.
		return perspectiveDescriptor.getPage();
	}

	/** Returns the perspective class for this perspective. */
	public Class<? extends MelnevoPerspectiveBase> getPerspectiveClass() {
		return perspectiveDescriptor.getPerspectiveClass();
	}

	/**
	 * Returns a link to the perspective, optionally with the given view name. Additionally, the project and uniform
	 * path can be used to navigate to a specific element in this project. Can be used to hyperlink to a different part
	 * of the web-UI to allow deep-linking.
	 */
	public String createLink(String viewName, String project, String uniformPath,
			PairList<String, String> arguments) {
		StringBuilder sb = new StringBuilder();
		sb.append(getHtmlPageName());
		// The fragment marker is always written, so even createLink() with no arguments yields a
		// page name followed by "#".
		sb.append("#");
		// A null view name adds nothing, so project parts then follow the "#" directly, as in
		// "page#/proj".
		if (viewName != null) {
			sb.append(viewName);
		}
		// The uniform path is only appended when a project is also given, because it is nested
		// under the project segment.
		if (project != null) {
			sb.append("/");
			sb.append(project);
			// For view "files", project "p" and path "src/A.java" the result is
			// "page#files/p/src/A.java".
			if (uniformPath != null) {
				sb.append("/");
				sb.append(uniformPath);
			}
		}

		// Keys and values are appended without encoding, so characters such as "&", "=" or "#"
		// inside them change how the link is parsed.
		if (arguments != null) {
			for (int i = 0; i < arguments.size(); i++) {
				// The first pair opens the query with "?" and later pairs are joined with "&"; for
				// pairs (a,1),(b,2) this gives "?a=1&b=2". An empty list adds nothing.
				if (i == 0) {
					sb.append("?");
				} else {
					sb.append("&");
				}
				sb.append(arguments.getFirst(i));
				sb.append("=");
				sb.append(arguments.getSecond(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the name that is also used to identify the perspective, e.g. in {@link #createLink(String, PairList)}
	 * calls
	 */
	public String getSimpleName() {
		return perspectiveDescriptor.getSimpleName();
	}

	/**
	 * Returns a link to the perspective, optionally with the given view name and filtered with the given parameters.
	 * Can be used to hyperlink to a different part of the web-UI to allow deep-linking.
	 */
	public String createLink(String viewName, PairList<String, String> arguments) {
		// Without a project, no uniform path can be added, so this form only links to a view
		// within the perspective.
		return createLink(viewName, null, null, arguments);
	}

	/**
	 * Returns a link to the perspective.
	 */
	public String createLink() {
		// Passing null everywhere gives a link to the perspective's page with an empty fragment.
		return createLink(null, null, null, null);
	}

	/** Return the {@link MelnevoPerspectiveDescriptor} for this {@link EMelnevoPerspective} */
	public MelnevoPerspectiveDescriptor getPerspectiveDescriptor() {
		return perspectiveDescriptor;
	}

	/** Returns the name of the module that will eventually be imported. */
	public String getJavaScriptName() {
		return perspectiveDescriptor.getJavaScriptName();
	}

	/** The fully qualified classname of the entry point of the perspective in the TypeScript world. */
	public String getJavaScriptEntryPoint() {
		return perspectiveDescriptor.getEntryPoint();
	}
}
