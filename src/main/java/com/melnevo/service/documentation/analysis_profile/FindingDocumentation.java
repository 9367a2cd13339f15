/*
 * Documentation node for one finding whose children are its option nodes. layoutStart writes a
 * level-4 heading, the coloured enablement, the description and rule id, and opens a "Check
 * configuration" bullet list when options exist; the options are laid out inside it and layoutEnd
 * closes it. compareTo orders sibling findings by enablement, then name.
 */
package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.service.documentation.DocumentationNodeBase;
import com.melnevo.service.documentation.layout.Layouter;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The finding documentation node.
 */
public class FindingDocumentation extends DocumentationNodeBase<OptionDocumentation> {

	/** The {@link EFindingEnablement}. */
	protected final EFindingEnablement enablement;

	/** The {@link EAnalysisTool}. */
	private final EAnalysisTool tool;

	/** The rule id. */
	protected final String ruleId;

	/** The {@link OptionDocumentation}s. */
	private final List<OptionDocumentation> options;

	/** Constructor. */
	public FindingDocumentation(String name, String description, EFindingEnablement enablement, EAnalysisTool tool,
			String ruleId, List<OptionDocumentation> optionDocumentations) {
		super(name, description);
		this.enablement = enablement;
		this.tool = tool;
		this.ruleId = ruleId;
		this.options = optionDocumentations;
	}

	/** Returns the linked external tool. */
	public EAnalysisTool getTool() {
		return tool;
	}

	@Override
	protected List<OptionDocumentation> getChildren() {
		return options;
	}

	@Override
	protected void layoutStart(Layouter layouter) {
		layouter.appendHeading(layouter.escape(name), 4);

		// Only YELLOW and RED produce text here, so other enablements add nothing.
		layouter.append(getEnablementText(true, layouter));
		layouter.appendNewParagraph();
		// The trailing space separates the description from a following "Rule ID:".
		if (description != null) {
			layouter.append(description + " ");
		}

		if (ruleId != null) {
			layouter.append("Rule ID: ");
			layouter.appendEscaped(ruleId);
		}
		layouter.appendNewParagraph();

		// The same hasChildren test in layoutEnd keeps the list start and end paired.
		if (hasChildren()) {
			layouter.append("Check configuration:");
			layouter.appendNewParagraph();
			layouter.appendBulletListStart();
		}
	}

	/**
	 * Returns for enabled findings with traffic light color yellow and red the
	 * layouted text with the matching color.
	 */
	protected String getEnablementText(boolean withBrackets, Layouter layouter) {
		// For RED with brackets this gives a space plus the colorized "(RED)"; the leading space
		// lets it follow other text, and callers needing no space trim it.
		String enamblementText = enablement.name();
		if (withBrackets) {
			enamblementText = StringUtils.surroundWith(enamblementText, "(", ")");
		}
		switch (enablement) {
		case YELLOW:
			return " " + layouter.colorize(enamblementText, ETrafficLightColor.YELLOW);
		case RED:
			return " " + layouter.colorize(enamblementText, ETrafficLightColor.RED);
		default:
			return "";
		}
	}

	@Override
	protected void layoutEnd(Layouter layouter) {
		if (hasChildren()) {
			layouter.appendBulletListEnd();
			layouter.appendNewLine();
		} else {
			// Without options there is no list to close, so the empty base method runs.
			super.layoutEnd(layouter);
		}
	}

	@Override
	protected <T extends DocumentationNodeBase<?>> int compareTo(T o) {
		if (!(o instanceof FindingDocumentation)) {
			return super.compareTo(o);
		}
		FindingDocumentation other = (FindingDocumentation) o;
		// Later-declared enablement constants come first, then names ascending; a sibling that is
		// not a finding is compared by name only.
		return Comparator.comparing((FindingDocumentation findingDocumentation) -> findingDocumentation.enablement)
				.reversed().thenComparing(findingDocumentation -> findingDocumentation.name).compare(this, other);
	}

}
