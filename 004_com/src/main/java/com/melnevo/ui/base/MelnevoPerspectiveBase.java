/*
 * Renders a perspective page whose body is a single JavaScript call to the perspective's start
 * function, passing a context built from the current request. A subclass supplies only the
 * perspective type, which also names the script resource and the entry point. createContext
 * gathers user data, visible projects and instance-wide settings into three parts. The user part
 * is built first because the shadow-mode check reads its permission summary.
 */
package com.melnevo.ui.base;

import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.service.dashboard.PerspectiveContext;
import com.melnevo.service.dashboard.PerspectiveContextProjectsInfo;
import com.melnevo.service.dashboard.PerspectiveContextMelnevoInfo;
import com.melnevo.service.dashboard.PerspectiveContextUserInfo;
import com.melnevo.service.dashboard.PerspectiveContextUtils;
import com.melnevo.service.user.UserService;
import com.melnevo.ui.EMelnevoPerspective;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Base class for perspectives.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "This service returns the basic HTML for displaying a Melnevo perspective.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a HTML page", description = "Returns the basic HTML for the perspective.")
public abstract class MelnevoPerspectiveBase extends MelnevoPageWithJavascriptBase {

	/**
	 * The entry point and the resource name both come from the perspective type, so one enum value
	 * decides which script is loaded and which function is started.
	 */
	@Override
	protected String getJavaScriptEntryPoint() {
		return getPerspectiveType().getJavaScriptEntryPoint();
	}

	@Override
	protected String getResourceName() {
		return getPerspectiveType().getJavaScriptName();
	}

	/** Returns the perspective type to use. */
	protected abstract EMelnevoPerspective getPerspectiveType();

	@Override
	protected void addBody(HTMLWriter writer) throws StorageException {
		// The dotted name is resolved as a nested path below window. For example, entry
		// point "ts.Foo" looks up window.ts.Foo.start.
		writer.insertJavaScript(javaScriptCall(
				"window." + getPerspectiveType().getJavaScriptEntryPoint() + ".start",
				createContext()));
	}

	/**
	 * Suppresses the deprecation warning for the administrator contact lookup. The result goes
	 * into the Melnevo part of the page context.
	 */
	@SuppressWarnings("deprecation")
	private String getAdminContactUrl() throws StorageException {
		return AdminContactUrlOption.getAdministratorContactInformation(info.getGlobalStorageSystem());
	}


	/** Creates the perspective context. */
	protected PerspectiveContext createContext() throws StorageException {
		// preventAuthLeakage is applied to the user before that user is embedded in the context
		// written into the page.
		User currentUser = info.getUser();
		UserService.preventAuthLeakage(currentUser);

		PerspectiveContextUserInfo userInfo = new PerspectiveContextUserInfo(
				currentUser,
				getUserOptions(currentUser),
				collectAllowedPerspectivesNames(),
				info.getPermissions().createPermissionSummary());
		PerspectiveContextProjectsInfo projectsInfo = new PerspectiveContextProjectsInfo(
				getProjectInfos(),
				PerspectiveContextUtils.getProjectsState(info));
		// Built after userInfo because displayShadowModeWarning reads the permission summary held
		// in userInfo.
		PerspectiveContextMelnevoInfo melnevoInfo = new PerspectiveContextMelnevoInfo(
				getAdminContactUrl(),
				info,
				displayShadowModeWarning(userInfo)
		);
		return new PerspectiveContext(userInfo, projectsInfo,
				melnevoInfo);
	}

	private List<ProjectInfo> getProjectInfos() throws StorageException {
		ProjectIndex projectIndex = info.getGlobalStorageSystem()
				.openGlobalIndex(ProjectIndex.class, null);
		// The visible project IDs are copied into an ArrayList for getValues. The result is
		// wrapped with Arrays.asList, so the returned list is fixed-size and add or remove throws
		// UnsupportedOperationException.
		return Arrays.asList(projectIndex
				.getValues(
						new ArrayList<>(info.getPermissions().getVisibleProjects(false, false, false)))
				.toArray(new ProjectInfo[0]));
	}


	/**
	 * Reads the current user's options through the registry from the global user option index,
	 * looked up by username.
	 */
	private Map<String, IOption> getUserOptions(User currentUser) throws StorageException {
		UserOptionIndex userOptionIndex = info.getGlobalStorageSystem()
				.openGlobalIndex(UserOptionIndex.class, null);

		return UserOptionRegistry.getInstance()
				.getOptions(currentUser.getUsername(), userOptionIndex);
	}

	/**
	 * The && short-circuits, so the shadow-mode option is read from storage only for
	 * administrators. For every other user the warning flag is false.
	 */
	private boolean displayShadowModeWarning(PerspectiveContextUserInfo userInfo) throws StorageException {
		return userInfo.permissionSummary.isAdmin() && ShadowModeOption.isShadowModeEnabled(info.getGlobalStorageSystem());
	}

	/**
	 * Keeps the page names of the registered perspectives that the current permissions may see, in
	 * registry iteration order. The list is empty if none qualifies.
	 */
	private List<String> collectAllowedPerspectivesNames() throws StorageException {
		List<String> allowedPerspectivePageNames = new ArrayList<>();
		for (MelnevoPerspectiveDescriptor perspective : MelnevoPerspectiveRegistry.getInstance()
				.getPerspectives()) {
			if (perspective.isUserVisible(info.getPermissions())) {
				allowedPerspectivePageNames.add(perspective.getPage());
			}
		}
		return allowedPerspectivePageNames;
	}
}
