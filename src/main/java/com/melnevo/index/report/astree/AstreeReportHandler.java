/*
 * Turns SAX events from an Astree XML report into lists of alarm messages, files, functions,
 * locations, alarm types and categories, rule and check descriptions, and rules. A start tag
 * either adds an object built entirely from its attributes right away or opens a current object;
 * the matching end tag fills in its trimmed text, adds it to its list and, for most kinds, clears
 * the slot. Character data accumulates in one shared buffer that every start tag empties, so an
 * end tag sees only the text since the latest start tag. After parsing, callers read the results
 * through the getters, which return the live lists.
 */
package com.melnevo.index.report.astree;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class AstreeReportHandler extends DefaultHandler {

	private final List<AstreeAlarmMessage> alarmMessages = new ArrayList<>();
	private final List<AstreeFunction> functions = new ArrayList<>();
	private final List<AstreeFile> files = new ArrayList<>();
	private final List<AstreeLocation> locations = new ArrayList<>();
	private final List<AstreeAlarmType> alarmTypes = new ArrayList<>();
	private final List<AstreeAlarmCategory> alarmCategories = new ArrayList<>();
	private final List<AstreeRuleDescription> ruleDescriptions = new ArrayList<>();
	private final List<AstreeCheckDescription> checkDescriptions = new ArrayList<>();
	private final List<AstreeRule> rules = new ArrayList<>();
	/**
	 * Objects open between their start and end tags; nesting matters, because text lines are
	 * attached to the current alarm message and checks to the current rule.
	 */
	private AstreeAlarmMessage currentAlarmMessage = null;
	private AstreeAlarmMessage.TextLine currentTextline = null;
	private AstreeAlarmType currentAlarmType = null;
	private AstreeAlarmCategory currentAlarmCategory = null;
	private AstreeRuleDescription currentRuleDescription = null;
	private AstreeCheckDescription currentCheckDescription = null;
	private AstreeRule currentRule;
	private final StringBuilder textContent = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing the buffer here keeps the text of earlier siblings, and the parent's leading
		// text, out of this element's text.
		textContent.setLength(0);
		EAstreeReportXmlElement element = getElementType(localName);
		// Element names that the lookup does not map are ignored, both here and in endElement.
		if (element == null) {
			return;
		}
		switch (element) {
		// Alarm messages and error messages are treated alike and end up in the same list.
		case ALARM_MESSAGE:
		case ERROR_MESSAGE:
			handleAlarmMessageStart(attributes);
			break;
		case TEXTLINE:
			handleTextlineStart(attributes);
			break;
		case FUNCTION:
			handleFunction(attributes);
			break;
		case FILE:
			handleFile(attributes);
			break;
		case LOCATION:
			handleLocation(attributes);
			break;
		case ALARM_TYPE:
			handleAlarmTypeStart(attributes);
			break;
		case ALARM_CATEGORY:
			handleAlarmCategoryStart(attributes);
			break;
		case RULE_DESCRIPTION:
			handleRuleDescriptionStart(attributes);
			break;
		case CHECK_DESCRIPTION:
			handleCheckDescriptionStart(attributes);
			break;
		case RULE:
			handleRuleStart(attributes);
			break;
		case CHECK:
			handleCheck(attributes);
			break;
		default:
			return;
		}
	}

	private void handleCheck(Attributes attributes) {
		// A check must appear inside a rule element, because it is attached to currentRule.
		currentRule.addCheck(new AstreeCheck(attributes));
	}

	private void handleRuleStart(Attributes attributes) {
		currentRule = new AstreeRule(attributes);
	}

	private void handleCheckDescriptionStart(Attributes attributes) {
		currentCheckDescription = new AstreeCheckDescription(attributes);
	}

	private void handleRuleDescriptionStart(Attributes attributes) {
		currentRuleDescription = new AstreeRuleDescription(attributes);
	}

	private void handleAlarmCategoryStart(Attributes attributes) {
		currentAlarmCategory = new AstreeAlarmCategory(attributes);
	}

	private void handleAlarmTypeStart(Attributes attributes) {
		currentAlarmType = new AstreeAlarmType(attributes);
	}

	private void handleLocation(Attributes attributes) {
		locations.add(new AstreeLocation(attributes));
	}

	private void handleFile(Attributes attributes) {
		files.add(new AstreeFile(attributes));
	}

	private void handleFunction(Attributes attributes) {
		functions.add(new AstreeFunction(attributes));
	}

	private void handleTextlineStart(Attributes attributes) {
		// The content is not known yet; it is set from the buffer at the end tag.
		currentTextline = new AstreeAlarmMessage.TextLine(attributes.getValue("location_id"));
	}

	private void handleAlarmMessageStart(Attributes attributes) {
		currentAlarmMessage = new AstreeAlarmMessage(attributes.getValue("location_id"), attributes.getValue("type"),
				attributes.getValue("duplicate"));
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Files, functions, locations and checks have no case in this switch, because they are
		// complete at their start tag.
		EAstreeReportXmlElement element = getElementType(localName);
		if (element == null) {
			return;
		}
		switch (element) {
		case ALARM_MESSAGE:
		case ERROR_MESSAGE:
			handleAlarmMessageEnd();
			break;
		case TEXTLINE:
			handleTextlineEnd();
			break;
		case ALARM_TYPE:
			handleAlarmTypeEnd();
			break;
		case ALARM_CATEGORY:
			handleAlarmCategoryEnd();
			break;
		case RULE_DESCRIPTION:
			handleruleDescriptionEnd();
			break;
		case CHECK_DESCRIPTION:
			handleCheckDescriptionEnd();
			break;
		case RULE:
			handleRuleEnd();
			break;
		default:
			return;
		}
	}

	private void handleRuleEnd() {
		rules.add(currentRule);
		currentRule = null;
	}

	private void handleCheckDescriptionEnd() {
		currentCheckDescription.setDescription(currentText());
		checkDescriptions.add(currentCheckDescription);
		currentCheckDescription = null;
	}

	private void handleruleDescriptionEnd() {
		currentRuleDescription.setDescription(currentText());
		ruleDescriptions.add(currentRuleDescription);
		currentRuleDescription = null;
	}

	private void handleAlarmCategoryEnd() {
		currentAlarmCategory.setName(currentText());
		alarmCategories.add(currentAlarmCategory);
		currentAlarmCategory = null;
	}

	private void handleAlarmTypeEnd() {
		currentAlarmType.setName(currentText());
		alarmTypes.add(currentAlarmType);
		currentAlarmType = null;
	}

	private void handleTextlineEnd() {
		// The text line must lie inside an alarm or error message, because it is appended to
		// currentAlarmMessage.
		currentTextline.setContent(currentText());
		currentAlarmMessage.addTextline(currentTextline);
		currentTextline = null;
	}

	private static EAstreeReportXmlElement getElementType(String localName) {
		// Upper-cases the local name before the lookup, so that textline becomes TEXTLINE,
		// matching the constants used in the switches.
		return EAstreeReportXmlElement.VALUES.valueOf(localName.toUpperCase());
	}

	private void handleAlarmMessageEnd() {
		// The message stays in currentAlarmMessage until the next message start replaces it.
		alarmMessages.add(currentAlarmMessage);
	}

	private String currentText() {
		// Trims surrounding whitespace so indentation around the text disappears; an element with
		// no text yields an empty string.
		return textContent.toString().trim();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several calls, so each chunk is appended rather
		// than replacing the buffer.
		textContent.append(ch, start, length);
	}

	public List<AstreeAlarmMessage> getAlarmMessages() {
		return alarmMessages;
	}

	public List<AstreeFunction> getFunctions() {
		return functions;
	}

	public List<AstreeFile> getFiles() {
		return files;
	}

	public List<AstreeLocation> getLocations() {
		return locations;
	}

	public List<AstreeAlarmCategory> getAlarmCategories() {
		return alarmCategories;
	}

	public List<AstreeAlarmType> getAlarmTypes() {
		return alarmTypes;
	}

	public List<AstreeRuleDescription> getRuleDescriptions() {
		return ruleDescriptions;
	}

	public List<AstreeCheckDescription> getCheckDescriptions() {
		return checkDescriptions;
	}

	public List<AstreeRule> getRules() {
		return rules;
	}

}
