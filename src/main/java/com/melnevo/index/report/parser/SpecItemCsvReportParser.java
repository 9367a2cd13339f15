/*
 * Imports specification items from CSV rows laid out in a fixed set of fifteen columns. For each
 * row, addItem first reads the shared issue fields through the base class's parseIssue. It then
 * reads columns 10 to 14 by position to fill in assignees, links and type. The collected items are
 * finally wrapped with CODE_PATH_KEY and the connector id in convertToImportInfos.
 */
package com.melnevo.index.report.parser;

import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoSpecItems;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Imports requirements from csv files.
 */
public class SpecItemCsvReportParser extends IssueCsvReportParserBase {

	/**
	 * The order matters: parseSpecItem reads indices 10 to 14 directly, which are
	 * additional_assignees, linkRoles, linkedRequirements, type and typeAbbreviation.
	 */
	private static final List<String> HEADER_FORMAT = Arrays.asList("id", "subject", "assignee", "author", "description",
			"created", "updated", "status", "closed", "url", "additional_assignees", "linkRoles", "linkedRequirements",
			"type", "typeAbbreviation");

	/** The key used to connect a report to the base resource */
	public static final String CODE_PATH_KEY = "-csv-spec-items-";

	private List<SpecItem> specItems = new ArrayList<>();

	@Override
	protected void resetState() {
		// Calling super first also clears the base class's state before this parser's items are
		// reset.
		super.resetState();
		specItems = new ArrayList<>();
	}

	@Override
	protected List<String> getHeaderFormat() {
		return HEADER_FORMAT;
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return new ExternalAnalysisImportInfos(
				new ExternalAnalysisImportInfoSpecItems(CODE_PATH_KEY, specItems, connectorId));
	}

	@Override
	protected void addItem(List<String> row, List<String> header) throws ReportParserException {
		specItems.add(parseSpecItem(row, header));
	}

	private SpecItem parseSpecItem(List<String> row, List<String> header) throws ReportParserException {
		MelnevoIssue issue = parseIssue(row, header);

		// Every additional field is typed "String"; for example three field names give the list
		// ["String", "String", "String"].
		List<String> additionalTypes = CollectionUtils.repeat(index -> "String",
				issue.getAdditionalFieldNames().size());

		// Holds either the parent's external id alone or nothing, because an issue has at most one
		// optional parent.
		List<String> parentIds = issue.getParentId().map(MelnevoIssue.MelnevoIssueId::getExternalId).map(List::of)
				.orElseGet(Collections::emptyList);

		// Initialize the spec item with required fields
		SpecItem.SpecItemBuilder specItemBuilder = new SpecItem.SpecItemBuilder(
				issue.getId(), issue.getCreated(), issue.getAdditionalFieldNames(), issue.getAdditionalFieldValues(),
				additionalTypes, issue.getUrl(), parentIds);

		// Set the non-required static fields from the issue
		specItemBuilder = specItemBuilder.assignee(issue.getAssignee()).author(issue.getAuthor())
				.description(issue.getDescription()).status(issue.getStatus()).subject(issue.getSubject())
				.updated(issue.getUpdated());

		// Parse the multi value fields
		String additionalAssignees = row.get(10);
		// The additional assignees are separated by ';', for example "a;b" gives [a, b].
		List<String> parsedAdditionalAssignees = StringUtils.splitToList(additionalAssignees, ";");
		specItemBuilder.additionalAssignees(parsedAdditionalAssignees);

		String linkRoles = row.get(11);
		List<String> parsedLinkRoles = StringUtils.splitToList(linkRoles, ";");

		String linkedSpecItems = row.get(12);
		// Each ';' segment is split again on ','; for example "r1,r2;r3" gives [[r1, r2], [r3]].
		// The i-th group lines up with the i-th role from linkRoles.
		List<List<String>> parsedLinkedSpecItems = StringUtils.splitToList(linkedSpecItems, ";").stream()
				.map(items -> StringUtils.splitToList(items, ",")).collect(Collectors.toList());

		specItemBuilder.linkedSpecItems(parsedLinkRoles, parsedLinkedSpecItems);

		String type = row.get(13);
		String typeAbbreviation = row.get(14);
		// The type name and its abbreviation come straight from the last two columns without any
		// checks.
		specItemBuilder.typeInfo(new MelnevoIssueTypeInfo(type, typeAbbreviation));

		return specItemBuilder.build();
	}

}
