/*
 * Serves the page for one perspective. Subclasses only name an EMelnevoPerspective, and this class
 * derives from it the compiled script resource, the JavaScript entry point and the start call
 * placed in the body. That call receives a PerspectiveContext built for each request from the
 * service info: the user and their options, the allowed perspective pages, a permission summary,
 * the visible projects and their state, the admin contact, and a shadow-mode flag. Every part is
 * read from global storage or permissions in info, so a StorageException from any lookup aborts
 * the page.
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

/** This base HTML page is shown for all perspectives. */
@ASolmeRioServiceType(ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "This service returns the basic HTML for displaying a Melnevo perspective.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a HTML page", description = "Returns the basic HTML for the perspective.")
public abstract class MelnevoPerspectiveBase extends MelnevoPageWithJavascriptBase {

	@Override
	protected String getJavaScriptEntryPoint() {
		// Both this entry point and the start call in addBody come from the same perspective type,
		// so the compiled bundle and the invoked function stay consistent.
		return getPerspectiveType().getJavaScriptEntryPoint();
	}

	@Override
	protected String getResourceName() {
		// The compiled resource is named after the perspective's JavaScript name.
		return getPerspectiveType().getJavaScriptName();
	}

	/**
	 * Returns the type of the invoked melnevo perspective.
	 */
	protected abstract EMelnevoPerspective getPerspectiveType();

	@Override
	protected void addBody(HTMLWriter writer) throws StorageException {
		// For an entry point E, the emitted script calls E.start with the context as its argument.
		writer.insertJavaScript(
				javaScriptCall(getPerspectiveType().getJavaScriptEntryPoint() + DEFAULT_START_FUNCTION, createContext()));
	}

    /**
     * Retrieves contact information of the administrator from the global storage.
     */
    private String getAdminContactUrl() throws StorageException {
        return AdminContactUrlOption.getAdministratorContactInformation(info.getGlobalStorageSystem());
    }

	/**
     * Returns the corresponding {@link PerspectiveContext} for this Melnevo perspective with
     * the user related info.
     */
    protected PerspectiveContext createContext() throws StorageException {
        User currentUser = this.info.getUser();
        // Runs before the user is placed into the context, so the user object sent to the page has
        // already passed through this call.
        UserService.preventAuthLeakage(currentUser);

        // The permission summary is created here and later read by displayShadowModeWarning, so
        // userInfo must be built before melnevoInfo.
        PerspectiveContextUserInfo userInfo = new PerspectiveContextUserInfo(currentUser, getUserOptions(currentUser), collectAllowedPerspectivesNames(), info.getPermissions().createPermissionSummary());
        PerspectiveContextProjectsInfo projectsInfo = new PerspectiveContextProjectsInfo(getProjectInfos(), PerspectiveContextUtils.getProjectsState(info));
        PerspectiveContextMelnevoInfo melnevoInfo = new PerspectiveContextMelnevoInfo(getAdminContactUrl(), info, displayShadowModeWarning(userInfo));

        return new PerspectiveContext(userInfo, projectsInfo, melnevoInfo);
    }

    /** Get the infos of all projects visible to the user. */
    private List<ProjectInfo> getProjectInfos() throws StorageException {
        ProjectIndex projectIndex = info.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
        // The visible project IDs are copied into a list for the index lookup. The resulting
        // values are copied into an array and wrapped as a fixed-size list.
        return Arrays.asList(projectIndex.getValues(new ArrayList<>(
                info.getPermissions().getVisibleProjects(false, false, false))).toArray(new ProjectInfo[0]));
    }

    /**
     * Retrieves the user options of the given user from the global index and returns them as a map.
     */
    private Map<String, IOption> getUserOptions(User currentUser) throws StorageException {
        UserOptionIndex userOptionIndex = info.getGlobalStorageSystem().openGlobalIndex(UserOptionIndex.class, null);
        // Options are looked up under the user's name in the global user option index.
        return UserOptionRegistry.getInstance().getOptions(currentUser.getUsername(), userOptionIndex);
    }

	/** Whether admins should be warned that shadow mode is enabled. */
	private boolean displayShadowModeWarning(PerspectiveContextUserInfo userInfo) throws StorageException {
		// Because && short-circuits, storage is queried for the shadow-mode setting only for
		// admins, and non-admins never get the warning.
		return userInfo.permissionSummary.isAdmin() && ShadowModeOption
				.isShadowModeEnabled(info.getGlobalStorageSystem());
	}

	/** Returns the pages of all perspectives the user may see. */
    private List<String> collectAllowedPerspectivesNames() throws StorageException {
		List<String> allowedPerspectivePageNames = new ArrayList<>();

        // Names follow the registry's order. Each descriptor decides visibility with its own check
        // against the current user's permissions.
        for (MelnevoPerspectiveDescriptor perspective : MelnevoPerspectiveRegistry.getInstance().getPerspectives()) {
            if (perspective.isUserVisible(info.getPermissions())) {
				// The page name is the descriptor's simple name plus ".html", e.g. simple name x
				// gives x.html.
				allowedPerspectivePageNames.add(perspective.getPage());
			}
		}
		// The list is empty if no perspective passes its check; the context then lists no allowed
		// pages.
		return allowedPerspectivePageNames;
	}
}
