package com.melnevo.index.requirements_tracing.triggers.azure_devops;

import com.melnevo.wia.ManualTestCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/** Parses the test step specification of {@link com.melnevo.wia.ManualTestCase}s in AzureDevOps. */
public class AzureDevOpsTestStepsParser {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Parses the given test step specification into a normalized version.
     *
     * @param testStepSpecification is the HTML-like String that defines the structure of
     *                              steps in an AzureDevOps test case. Can be an empty string.
     */
    public static List<ManualTestCase.TestStep> parseTestSteps(String testStepSpecification) {
        if (StringUtils.isEmpty(testStepSpecification)) {
            // avoid executing Jsoup.parse on empty data
            return Collections.emptyList();
        }
        // Shared steps arrive as compref elements, which Jsoup would not see as steps. Rewriting
        // them to step elements first lets the loop below collect them in document order.
        testStepSpecification = preprocessTestStepsSpecification(testStepSpecification);
        Document testStepsHtml = Jsoup.parse(testStepSpecification);
        List<ManualTestCase.TestStep> steps = new ArrayList<>();
        // Only step elements are read, and steps come out in document order. A spec with no step
        // element yields an empty list, not an error.
        for (Element stepElement : testStepsHtml.getElementsByTag("step")) {
            ManualTestCase.TestStep step = parseTestStep(stepElement);
            // Steps that are unknown or malformed come back as null. They are dropped so one bad
            // step does not fail the whole test case.
            if (step != null) {
                steps.add(step);
            }
        }
        return steps;
    }

    /**
     * Transform and normalize the step specification.
     * AzureDevOps inserts a {@code <compref></compref>} element for every line of shared steps, where {@code compref}
     * is supposedly short for {@code componentReference}. We replace it with a self-closing step element of the
     * shared steps type and drop the closing tag.
     */
    private static String preprocessTestStepsSpecification(String testStepSpecification) {
        // The pattern keeps the attributes of the compref (such as ref) and appends the type
        // attribute, so the step is dispatched as a shared step. For example, <compref id="2"
        // ref="17"> becomes <step id="2" ref="17" type="SharedStep"/>.
        return testStepSpecification
                .replaceAll("<compref([^>]*)>", "<step$1 type=\"" + SHARED_STEPS_TYPE + "\"/>")
                .replace("</compref>", "");
    }

    private static ManualTestCase.@Nullable TestStep parseTestStep(Element stepElement) {
        String stepType = stepElement.attr("type");
        // The match on type is case-sensitive. An element with a missing type attribute gets an
        // empty string and takes the default branch.
        switch (stepType) {
            case ACTION_STEP_TYPE:
                return parseActionStep(stepElement);
            case VALIDATE_STEP_TYPE:
                return parseValidateStep(stepElement);
            case SHARED_STEPS_TYPE:
                return parseSharedStep(stepElement);
            default:
                LOGGER.warn("Unknown step type {}, ignoring step ", stepElement);
                return null;
        }
    }

    private static ManualTestCase.TestStep parseSharedStep(Element stepElement) {
        String referencedStepId = stepElement.attr("ref");
        // Only the reference is kept, so the step reads for example "Shared Steps 17" with no
        // expected result. A missing ref gives "Shared Steps " followed by nothing.
        return new ManualTestCase.TestStep("Shared Steps " + referencedStepId, "");
    }

    private static ManualTestCase.TestStep parseValidateStep(Element stepElement) {
        Elements stepPartElements = stepElement.getElementsByTag("parameterizedString");
        Element actionElement = null;
        Element expectedResultElement;
        switch (stepPartElements.size()) {
            /*
             * We sometimes encounter steps that have fewer entities than expected (which would be two representing the test step action and the corresponding expected result).
             * Those steps usually just have some additional textual information that look like this: <parameterizedString isformatted="true">Dokument prüfen</parameterizedString>.
             * Such a single entity is treated as the expected result.
             */
            case 1:
                // The action stays null, so getStepText turns it into an empty action.
                expectedResultElement = stepPartElements.get(0);
                break;
            case 2:
                actionElement = stepPartElements.get(0);
                expectedResultElement = stepPartElements.get(1);
                break;
            default:
                LOGGER.warn("Unable to parse test validate step: " + stepPartElements);
                return null;
        }

        String actionText = getStepText(actionElement);
        String checkText = getStepText(expectedResultElement);
        return new ManualTestCase.TestStep(actionText, checkText);
    }

    private static ManualTestCase.TestStep parseActionStep(Element stepElement) {
        Elements stepPartElements = stepElement.getElementsByTag("parameterizedString");
        Element expectedResultElement = null;
        // Unlike a validate step, a single part here is the action, not the expected result.
        switch (stepPartElements.size()) {
            case 1:
                // A single entity is the action without an expected result
                break;
            case 2:
                expectedResultElement = stepPartElements.get(1);
                break;
            default:
                LOGGER.warn("Unable to parse test action step: " + stepPartElements);
                return null;
        }

        // This is safe to read because the switch above only passes sizes 1 and 2.
        Element actionElement = stepPartElements.get(0);
        String actionText = getStepText(actionElement);
        String checkText = getStepText(expectedResultElement);
        return new ManualTestCase.TestStep(actionText, checkText);
    }

    /**
     * Normalizes and extracts the test {@code element}'s text. Returns an empty string for a {@code null} element.
     */
    private static String getStepText(@Nullable Element element) {
        if (element == null) {
            return "";
        }

        return normalizeStepText(element.wholeText());
    }

    private static String normalizeStepText(String text) {
        // The step text is parsed a second time because Azure DevOps stores HTML in escaped form
        // inside the parameterizedString. Parsing again turns that markup into plain text, and
        // strip removes the whitespace around it.
        return Jsoup.parse(text).wholeText().strip();
    }

    private static final String SHARED_STEPS_TYPE = "SharedStep";
    private static final String ACTION_STEP_TYPE = "ActionStep";
    private static final String VALIDATE_STEP_TYPE = "ValidateStep";

}
