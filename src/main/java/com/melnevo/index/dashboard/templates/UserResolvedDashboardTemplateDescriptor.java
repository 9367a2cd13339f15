package com.melnevo.index.dashboard.templates;

import java.util.List;

import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A dashboard template descriptor class that resolves the owner to a full user object within the constructor.
 */
public class UserResolvedDashboardTemplateDescriptor extends DashboardTemplateDescriptor {

	private static final long serialVersionUID = 1L;

	private final User resolvedOwner;

	/** Copies the given template and resolves its owner. */
	public UserResolvedDashboardTemplateDescriptor(DashboardTemplateDescriptor template,
			UserAliasLookup userAliasLookup) {
		// Every field is copied by hand, so a field added to the descriptor classes must also be
		// copied here, or it is lost from the resolved copy.
		this.description = template.description;
		this.name = template.name;
		this.owner = template.owner;
		this.descriptorJSON = template.descriptorJSON;
		// The owner is resolved only once, when the object is built, so later changes to the owner
		// field do not update resolvedOwner.
		resolvedOwner = userAliasLookup.resolveUserAndSanitize(owner);
	}

	/** Resolves Users. */
	public static List<DashboardTemplateDescriptor> resolveUsers(
			List<? extends DashboardTemplateDescriptor> templates, UserAliasLookup userAliasLookup) {
		// The result keeps the order of the input list, with one resolved copy for each template.
		return CollectionUtils.map(templates,
				template -> new UserResolvedDashboardTemplateDescriptor(template, userAliasLookup));
	}

}
