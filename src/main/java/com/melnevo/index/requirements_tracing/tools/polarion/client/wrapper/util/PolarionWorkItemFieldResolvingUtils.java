package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util;

import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.projects.User;
import com.polarion.alm.ws.client.types.tracker.Category;
import com.polarion.alm.ws.client.types.tracker.Custom;
import com.polarion.alm.ws.client.types.tracker.EnumOptionId;
import com.polarion.alm.ws.client.types.tracker.LinkedWorkItem;
import com.polarion.alm.ws.client.types.tracker.Module;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionModuleCache;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Responsible for resolving interesting field values from polarion work items.
 */
public class PolarionWorkItemFieldResolvingUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String WORK_ITEM_ID_SEPARATOR = "${WorkItem}";
	private static final String DOCUMENT_ID_SEPARATOR = "#";
	private static final String REVISION_SEPARATOR = "%";
	private static final String MODULE_FOLDER_PREFIX = "{moduleFolder}";

	/**
	 * Returns the id of all assignees of given work item.
	 */
	@NotNull
	public static List<String> resolveWorkItemAssignees(@NotNull WorkItem item) {
		User[] assignees = item.getAssignee();

		List<String> usernames = new ArrayList<>();

		// Returns a fresh mutable list, which is empty when there are no assignees; user ids that
		// are null are kept as they are.
		if (assignees != null && assignees.length > 0) {
			usernames.addAll(Arrays.stream(assignees)
								   .map(User::getId)
								   .collect(Collectors.toList()));
		}
		return usernames;
	}

	/**
	 * Resolves the names of all categories of given work item.
	 */
	@NotNull
	public static List<String> resolveWorkItemComponents(@NotNull WorkItem item) {
		Category[] categories = item.getCategories();

		List<String> components = new ArrayList<>();

		if (categories != null) {
			components.addAll(Arrays
									  .stream(categories)
									  .map(Category::getName)
									  .collect(Collectors.toList()));
		}
		return components;
	}

	/**
	 * Resolves the description of a given work item.
	 */
	@NotNull
	public static String resolveWorkItemDescription(@NotNull WorkItem item) {
		Text description = item.getDescription();
		String melnevoDescription = "";
		if (description != null) {
			// getContent may return null, so the result can be null despite the empty default.
			melnevoDescription = description.getContent();
		}
		return melnevoDescription;
	}

	/**
	 * Retrieves the {@link WorkItem#getId()}s of the parent work items by looking up the included work items
	 * of the link role "has parent".
	 *
	 * @param includedLinkRoles link roles to include
	 * @param includedWorkItems all included work items per include link role
	 * @return ids of the parent work items
	 */
	@NotNull
	public static List<@NotNull String> getWorkItemParentIds(
			@NotNull List<@NotNull String> includedLinkRoles, @NotNull List<List<@NotNull String>> includedWorkItems) {
		List<String> parentIds = new ArrayList<>();

		// The role is looked up by the literal name "has parent". The two lists are parallel, so
		// includedWorkItems must be indexed in the same order as includedLinkRoles.
		int index = includedLinkRoles.indexOf("has parent");
		if (index != -1) {
			List<String> ids = includedWorkItems.get(index);
			if (ids != null && !ids.isEmpty()) {
				parentIds.addAll(ids);
			}
		}
		return parentIds;
	}

	/**
	 * Resolves the ids of the linked work items for each of the given link roles, using the direct links for roles
	 * with a name and the derived links for roles with an opposite name.
	 */
	@NotNull
	public static List<@NotNull List<@NotNull String>> resolveLinkedWorkItems(@NotNull WorkItem item,
																		   @NotNull Collection<@NotNull PolarionWorkItemLinkRole> includedWorkItemLinkRoles) {
		List<List<String>> linkedSpecItems = new ArrayList<>();
		LinkedWorkItem[] linkedWorkItems = item.getLinkedWorkItems();
		LinkedWorkItem[] linkedWorkItemsDerived = item.getLinkedWorkItemsDerived();

		for (PolarionWorkItemLinkRole workItemLinkRole : includedWorkItemLinkRoles) {
			// A role with both a name and an opposite name adds two entries. Positions in the
			// result therefore depend on which names are set, and callers pairing this with role
			// names must follow the same order.
			if (null != workItemLinkRole.getName()) {
				linkedSpecItems.add(getIncludedWorkItemIds(workItemLinkRole, linkedWorkItems));
			}
			if (null != workItemLinkRole.getOppositeName()) {
				linkedSpecItems.add(getIncludedWorkItemIds(workItemLinkRole, linkedWorkItemsDerived));
			}
		}

		return linkedSpecItems;
	}

	@NotNull
	private static List<String> getIncludedWorkItemIds(@NotNull PolarionWorkItemLinkRole workItemLinkRole,
													   LinkedWorkItem[] linkedWorkItems) {
		// A missing link array yields an empty list, so the result keeps one entry per role and
		// name.
		if (linkedWorkItems == null || linkedWorkItems.length == 0) {
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<>();

		List<LinkedWorkItem> includedLinkedWorkItems =
				Arrays.stream(linkedWorkItems)
					  .filter(workItem -> workItem.getRole() != null &&
										  workItem.getRole().getId().equals(workItemLinkRole.getId()))
					  .collect(Collectors.toList());

		if (!includedLinkedWorkItems.isEmpty()) {
			for (LinkedWorkItem includedLinkedWorkItem : includedLinkedWorkItems) {
				String linkedWorkItemUri = includedLinkedWorkItem.getWorkItemURI();

				// An example URI ending in "${WorkItem}PROJ-12%345" gives "PROJ-12" once the part
				// from the "%" on is removed.
				String linkedWorkItemIdFront =
						StringUtils.getLastPart(linkedWorkItemUri, WORK_ITEM_ID_SEPARATOR);
				int revIndex = linkedWorkItemIdFront.indexOf(REVISION_SEPARATOR);
				if (revIndex != -1) {
					// Remove revision suffix
					linkedWorkItemIdFront = linkedWorkItemIdFront.substring(0, revIndex);
				}

				result.add(linkedWorkItemIdFront);
			}
		}
		return result;
	}

	@NotNull
	public static List<@NotNull ExternalToolIssueCustomField> resolveWorkItemCustomFields(
			@NotNull WorkItem item,
			@NotNull TwoDimHashMap<String, String, ExternalToolIssueCustomField> customFieldsByFieldIdByWorkItemType) {
		Custom[] workItemCustomFields = item.getCustomFields();

		Set<ExternalToolIssueCustomField> specItemCustomFields = new HashSet<>();

		// Fetch all the custom field whose definitions are declared in the schema for the work item type of the work item
		Collection<ExternalToolIssueCustomField> customFieldsForWorkItemType =
				customFieldsByFieldIdByWorkItemType.getValuesByFirstKey(item.getType().getId());
		if (customFieldsForWorkItemType == null) {
			return Collections.emptyList();
		}

		// Add these custom fields to the spec item custom fields list, by default their value will be ""
		for (ExternalToolIssueCustomField customFieldForWorkItemType : customFieldsForWorkItemType) {
			// These are the shared schema objects and are mutated in place. Values set for one
			// work item remain on them until the next call resets them to "".
			specItemCustomFields.add(customFieldForWorkItemType);
			customFieldForWorkItemType.setValue("");
		}

		if (workItemCustomFields == null) {
			return new ArrayList<>(specItemCustomFields);
		}

		// Map the value of the custom fields which actually have a value in the backend
		for (Custom workItemCustomField : workItemCustomFields) {
			Object workItemCustomFieldValue = workItemCustomField.getValue();
			ExternalToolIssueCustomField customField =
					customFieldsByFieldIdByWorkItemType.getValue(item.getType().getId(), workItemCustomField.getKey());

			// A field that is not in the schema is only logged, and the other fields are still
			// mapped.
			if (customField == null) {
				LOGGER.error("The definition of custom field " + workItemCustomField.getKey()
						+ " not found in the custom field schema for work items of type "
						+ item.getType().getId() + " when trying to resolve custom fields of the work item " + item.getId());
			} else {
				String mappedCustomFieldValue = getMappedCustomFieldValue(customField, workItemCustomFieldValue);
				customField.setValue(mappedCustomFieldValue);
			}
		}

		return new ArrayList<>(specItemCustomFields);
	}

	/**
	 * Resolves the document id in which the work item is located
	 */
	@NotNull
	public static Optional<String> resolveDocumentId(@NotNull WorkItem workItem,
													 @NotNull PolarionModuleCache moduleCache) throws InterruptedException {
		return getReferencedModule(workItem, moduleCache).map(Module::getId);
	}

	/**
	 * Resolves the document title in which the work item is located
	 */
	public static Optional<String> resolveDocumentTitle(WorkItem workItem, PolarionModuleCache moduleCache)
			throws InterruptedException {
		return getReferencedModule(workItem, moduleCache).map(Module::getTitle);
	}

	private static Optional<Module> getReferencedModule(WorkItem workItem, PolarionModuleCache moduleCache)
			throws InterruptedException {
		String moduleUri = workItem.getModuleURI();
		if (moduleUri == null) {
			return Optional.empty();
		}

		try {
			// Failed lookups are logged and mapped to empty, so a module that cannot be reached
			// does not abort resolving the item. Interrupts still propagate.
			return Optional.of(moduleCache.getModuleByUri(moduleUri));
		} catch (PolarionServerException e) {
			LOGGER.error("Unable to retrieve module for Work Item: %s".formatted(workItem.getId()), e);
		}
		return Optional.empty();
	}

	/**
	 * Retrieves module folder from modules uri
	 * E.g. URI='subterra:data-service:objuri:{moduleFolder}Revisions#Specification'
	 *
	 * @return The module folder e.g. 'Revisions'
	 */
	@NotNull
	public static String resolveModuleFolderFromModuleUri(@NotNull WorkItem workItem) {
		String moduleUri = workItem.getModuleURI();
		int endIndex = moduleUri.indexOf(DOCUMENT_ID_SEPARATOR);
		// For "subterra:data-service:objuri:{moduleFolder}Revisions#Specification" the folder runs
		// from just after "{moduleFolder}" up to "#", which gives "Revisions". The URI must
		// contain both markers.
		int folderBeginIndex = moduleUri.indexOf(MODULE_FOLDER_PREFIX) + MODULE_FOLDER_PREFIX.length();
		return moduleUri.substring(folderBeginIndex, endIndex);
	}

	/**
	 * Maps the value of a custom field of a work item to a more readable type so if it is stored and used later on
	 * melnevo can parse the stored value.
	 */
	@Nullable
	private static String getMappedCustomFieldValue(
			@NotNull ExternalToolIssueCustomField customField, @Nullable Object workItemCustomFieldValue) {

		String type = customField.getType();

		// A null value or an untyped schema field maps to null, which overwrites the "" default
		// set earlier.
		if (type == null || workItemCustomFieldValue == null) {
			return null;
		}

		switch (type) {
			case "EnumOptionId":
				// The casts assume that the declared schema type matches the runtime value class;
				// a mismatch throws ClassCastException.
				return ((EnumOptionId) workItemCustomFieldValue).getId();
			case "ArrayOfEnumOptionId":
				EnumOptionId[] values = (EnumOptionId[]) workItemCustomFieldValue;
				// Multiple enum options are joined with ", ", for example ids a and b become "a,
				// b".
				return StringUtils.concat(Arrays.stream(values).map(EnumOptionId::getId).iterator(), ", ");
			case "dateTime":
				GregorianCalendar gregorianCalendarDate = (GregorianCalendar) workItemCustomFieldValue;
				// Both date kinds are stored as epoch milliseconds in decimal text, so they can be
				// parsed back uniformly.
				return String.valueOf(gregorianCalendarDate.getTimeInMillis());
			case "date":
				Date date = (Date) workItemCustomFieldValue;
				return String.valueOf(date.getTime());
			case "Text":
				return ((Text) workItemCustomFieldValue).getContent();
			default:
				return String.valueOf(workItemCustomFieldValue);
		}
	}

}
