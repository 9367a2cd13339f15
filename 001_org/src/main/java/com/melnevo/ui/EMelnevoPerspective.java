package com.melnevo.ui;

import com.melnevo.ui.activity.MelnevoActivityPerspective;
import com.melnevo.ui.admin.MelnevoAdminPerspective;
import com.melnevo.ui.architecture.MelnevoArchitecturePerspective;
import com.melnevo.ui.audit.MelnevoAuditPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;
import com.melnevo.ui.base.MelnevoPerspectiveDescriptor;
import com.melnevo.ui.compare.MelnevoComparePerspective;
import com.melnevo.ui.dashboard.MelnevoDashboardPerspective;
import com.melnevo.ui.delta.MelnevoDeltaPerspective;
import com.melnevo.ui.documentation.MelnevoApiDocumentationPerspective;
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

/** Melnevo perspectives. */
public enum EMelnevoPerspective {

	/** Dashboard */
	DASHBOARD("Dashboard", "dashboard", "ts.dashboard.MelnevoDashboardPerspective", true, false,
			MelnevoDashboardPerspective.class, "chart pie"),

	/** Activity */
	ACTIVITY("Activity", "activity", "ts.activity.MelnevoActivityPerspective", true, true,
			MelnevoActivityPerspective.class, "code branch"),

	/** Findings */
	FINDINGS("Findings", "findings", "ts.findings.MelnevoFindingsPerspective", true, true,
			MelnevoFindingsPerspective.class, "exclamation triangle"),

	/** Metrics */
	METRICS("Metrics", "metrics", "ts.metrics.MelnevoMetricsPerspective", true, true,
			MelnevoMetricsPerspective.class, "percent"),

	/** Tests */
	TESTS("Tests", "tests", "ts.tests.MelnevoTestsPerspective", true, true,
			MelnevoTestsPerspective.class, "check circle outline"),

	/** Issues */
	ISSUES("Issues", "issues", "ts.issues.MelnevoIssuesPerspective", true, true,
			MelnevoIssuesPerspective.class, "list alternate outline"),

	/** Tasks */
	TASKS("Tasks", "tasks", "ts.tasks.MelnevoTasksPerspective", true, true,
			MelnevoTasksPerspective.class, "tasks"),

	/**
	 * Reports
	 *
	 * Behind a feature flag.
	 */
	REPORTS("Reports", "reports", "ts.reports.ReportsPerspective",
			EFeatureToggle.ENABLE_REPORTS_PERSPECTIVE.isEnabled(), false,
			ReportsPerspective.class, "window restore outline"),

	/** Audit */
	AUDIT("Audit", "audit", "ts.audit.MelnevoAuditPerspective", true, true,
			MelnevoAuditPerspective.class, "eye"),

	/** Compare */
	COMPARE("Compare", "compare", "ts.compare.MelnevoComparePerspective", false, false,
			MelnevoComparePerspective.class, ""),

	/** Model Compare */
	MODEL_COMPARE("Model Compare", "model-compare", "ts.model_compare.MelnevoModelComparePerspective", false, false,
			MelnevoModelComparePerspective.class, ""),

	/** Architecture */
	ARCHITECTURE("Architecture", "architecture", "ts.architecture.MelnevoArchitecturePerspective", true, true,
			MelnevoArchitecturePerspective.class, "sitemap"),

	/** Delta */
	DELTA("Delta", "delta", "ts.delta.MelnevoDeltaPerspective", true, true,
			MelnevoDeltaPerspective.class, "chart line"),

	/** Projects */
	PROJECTS("Projects", "project", "ts.project.MelnevoProjectsPerspective", true, false,
			MelnevoProjectsPerspective.class, ServicePermissions::mayAccessProjectsPerspective, "th list"),

	/** System */
	SYSTEM("System", "system", "ts.system.MelnevoSystemPerspective", true, false,
			MelnevoSystemPerspective.class, ServicePermissions::mayViewSystemStatus, "database"),

	/** Admin */
	ADMIN("Admin", "admin", "ts.admin.MelnevoAdminPerspective", true, false,
			MelnevoAdminPerspective.class,
			permissions -> permissions.mayAccessAdminPerspective() || permissions.mayAccessProjectsPerspective(),
			"hashtag"),

	/** Search */
	SEARCH("Search", "search", "ts.search.MelnevoSearchPerspective", false, false,
			MelnevoSearchPerspective.class, ""),

	/** User */
	USER("Users", "user", "ts.user.MelnevoUserPerspective", false, false,
			MelnevoUserPerspective.class, ""),

	/** Documentation */
	API_DOCUMENTATION("API Documentation", "api", "ts.documentation.MelnevoApiDocumentationPerspective",
			false, false, MelnevoApiDocumentationPerspective.class, ""),

	/** Project Activity Chart */
	PROJECT_ACTIVITY_CHART("Project Activity Chart", "projectactivity",
			"ts.project_activity.ProjectActivityChart",
			false, false, ProjectActivityChart.class, ""),

	/**
	 * Rules
	 *
	 * Not shown in the navigation bar.
	 */
	RULES("Rules", "rules", "ts.rules.MelnevoRulesPerspective", false, false,
			MelnevoRulesPerspective.class, "");

	/** Default perspective */
	public final static EMelnevoPerspective DEFAULT = DASHBOARD;

	/** Descriptor for this perspective */
	private final MelnevoPerspectiveDescriptor perspectiveDescriptor;

	/**
	 * @param displayName          see {@link #perspectiveDescriptor}
	 * @param htmlPageName         see {@link #perspectiveDescriptor}
	 * @param javascriptName       see {@link #perspectiveDescriptor}
	 * @param projectSpecific      see {@link #perspectiveDescriptor}
	 * @param perspectiveClass     see {@link #perspectiveDescriptor}
	 * @param accessPermissionFunc returns whether a user can view the perspective
	 * @param iconClass            see {@link #perspectiveDescriptor}
	 */
	EMelnevoPerspective(String displayName, String htmlPageName, String javascriptName, boolean visibleInMenu,
						  boolean projectSpecific,
						  Class<? extends MelnevoPerspectiveBase> perspectiveClass,
						  MelnevoPerspectiveDescriptor.IPerspectiveVisibilityCheck accessPermissionFunc,
						  String iconClass) {
		// name() is usable here because the enum constant's name is set before its constructor
		// body runs; the descriptor's identifier therefore always equals the constant name.
		this.perspectiveDescriptor = new MelnevoPerspectiveDescriptor(name(), displayName, htmlPageName,
				javascriptName,
				visibleInMenu, projectSpecific, perspectiveClass, accessPermissionFunc, iconClass);
	}

	/**
	 * Creates a perspective that is visible to every user.
	 */
	EMelnevoPerspective(String displayName, String htmlPageName, String entryPoint,
						  boolean visibleInMenu, boolean projectSpecific,
						  Class<? extends MelnevoPerspectiveBase> perspectiveClass, String iconClass) {
		// The default visibility check admits every user; PROJECTS, SYSTEM and ADMIN use the other
		// constructor to pass a permission check.
		this(displayName, htmlPageName, entryPoint, visibleInMenu, projectSpecific, perspectiveClass,
				permissions -> true, iconClass);
	}

	/** Returns the name of this perspective as displayed in the navigation bar */
	public String getDisplayName() {
		return perspectiveDescriptor.getDisplayName();
	}


	/**
	 * @param viewName     If not null, navigate directly to the view with that name
	 * @param project      If not null, navigate to the perspective in that project
	 * @param uniformPath  If not null, navigate to the given uniform path in the given project.
	 * @param arguments    If not null, a list of arguments to be encoded as GET parameters. Example: "?a=b&c=d"
	 */
	public String createLink(String viewName, String project, String uniformPath, PairList<String, String> arguments) {
		StringBuilder sb = new StringBuilder();
		// Produces a link of the form page#view/project/path?args, for example
		// "metrics#files/myproj/src/A.java?t=1&b=x".
		sb.append(getHtmlPageName());
		sb.append("#");

		// A null view leaves the fragment starting directly with "/project", as in
		// "metrics#/myproj".
		if (viewName != null) {
			sb.append(viewName);
		}

		// The uniform path is appended only together with a project; a path given without a
		// project is silently dropped.
		if (project != null) {
			sb.append("/");
			sb.append(project);

			if (uniformPath != null) {
				sb.append("/");
				sb.append(uniformPath);
			}
		}

		// Keys and values are appended as they are, without URL encoding, so characters such as
		// "&" or "=" in them change the parsed arguments. An empty list adds no "?".
		if (arguments != null) {
			for (int i = 0; i < arguments.size(); i++) {
				// The first pair opens the query with "?", every later pair is joined with "&".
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
	 * Returns the simple name (i.e. without service prefix) used to register this
	 * perspective.
	 */
	public String getHtmlPageName() {
		return perspectiveDescriptor.getPage();
	}

	/** Returns the perspective class */
	public Class<? extends MelnevoPerspectiveBase> getPerspectiveClass() {
		return perspectiveDescriptor.getPerspectiveClass();
	}

	/** The simple name of this perspective without service prefixes */
	public String getSimpleName() {
		return perspectiveDescriptor.getSimpleName();
	}

	/**
	 * @param viewName  If not null, navigate directly to the view with that name
	 * @param arguments If not null, a list of arguments to be encoded as GET
	 *                  parameters. Example: "?a=b&c=d"
	 */
	public String createLink(String viewName, PairList<String, String> arguments) {
		return createLink(viewName, null, null, arguments);
	}

	/** Returns a link to this perspective */
	public String createLink() {
		return createLink(null, null, null, null);
	}

	/** The perspective descriptor for this perspective. */
	public MelnevoPerspectiveDescriptor getPerspectiveDescriptor() {
		return perspectiveDescriptor;
	}

	/** The JavaScript name of this perspective */
	public String getJavaScriptName() {
		return perspectiveDescriptor.getJavaScriptName();
	}

	/** The JavaScript entry point of this perspective. */
	public String getJavaScriptEntryPoint() {
		return perspectiveDescriptor.getEntryPoint();
	}
}
