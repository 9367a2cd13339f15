/*
 * For each C++ `switch` statement, splits its direct children into clauses, each headed by a
 * `case` or `default` label, and reports every clause whose last statement does not end it.
 * `processEntity` first builds a map from each label to the last non-label child that follows it.
 * It then asks `shouldReportSwitchBlock` about that child for each entry. A clause passes if its
 * last child is an unconditional exit, as judged by `CppLanguageFeatureParser`, or a `fallthrough`
 * attribute annotation.
 */
package eu.galriro.check.cpp.misra.switches;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Check implementation for rule {@rule-link 16.3}.
 * 
 */

@Check(name = "Non-empty switch clauses have to be terminated unconditionally", description = "Non-empty `switch` clauses have to be terminated unconditionally with break or return, i.e. no fall-through.",

		groupName = "Bad practice",

		defaultEnablement = EFindingEnablement.YELLOW,

		languages = ELanguage.CPP,

		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "16.3", ruleset = ERuleset.MISRA)
public class SwitchClauseIsTerminatedByBreakStatementCheck

		extends EntityCheckBase {
	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('switch')]";
	}

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.UNFILTERED_PREPROCESSED;
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Only labels followed by at least one non-label child get an entry, so empty clauses are
		// never reported. For example, `case 1: case 2: x = 1;` maps only `case 2`.
		Map<ShallowEntity, ShallowEntity> caseOrDefaultToLastStatementMapping = calculatelastChildByCaseOrDefaultEntity(
				entity);

		// Iteration order of an identity map is unspecified, so findings for one switch may be
		// created in any order.
		for (Map.Entry<ShallowEntity, ShallowEntity> entry : caseOrDefaultToLastStatementMapping.entrySet()) {
			if (shouldReportSwitchBlock(entry.getValue())) {
				// The label's subtype is "case" or "default" and starts the message text.
				String inferredInformation = entry.getKey().getSubtype();

				if (inferredInformation.equals("case")) {
					// Case labels also get their name appended, so the message identifies which
					// `case` is unterminated.
					inferredInformation += " " + entry.getKey().getName();
				}

				createFindingOnFirstLine("`" + inferredInformation + "` has to be terminated unconditionally",
						entry.getKey());
			}
		}

	}

	/** Returns whether the switch/case block should be reported. */
	private static boolean shouldReportSwitchBlock(ShallowEntity lastEntityOfCaseOrDefaultBlock) {
		// Reports only when both tests fail, so either an unconditional exit or an explicit
		// fallthrough annotation is enough to pass.
		return !CppLanguageFeatureParser.isUnconditionalSwitchExit(lastEntityOfCaseOrDefaultBlock)
				&& !isFallThroughAnnotation(lastEntityOfCaseOrDefaultBlock);
	}

	/**
	 * Returns whether the given entity is a fall-through annotation used to end a
	 * case block.
	 */
	private static boolean isFallThroughAnnotation(ShallowEntity entity) {
		// All three must match: a META entity whose subtype is "attribute annotation" and whose
		// name is "fallthrough".
		return entity.getType() == EShallowEntityType.META
				&& "attribute annotation".equals(entity.getSubtype())
				&& "fallthrough".equals(entity.getName());
	}

	/** Maps each case or default entity to the last child following it. */
	private static Map<ShallowEntity, ShallowEntity> calculatelastChildByCaseOrDefaultEntity(ShallowEntity entity) {
		// Identity map, so entities are distinguished by reference.
		Map<ShallowEntity, ShallowEntity> mapping = new IdentityHashMap<>();
		// Stays null until the first label is seen, so any children before the first label are
		// ignored.
		ShallowEntity currentCaseOrDefault = null;
		for (ShallowEntity shallowEntity : entity.getChildren()) {
			if (CppLanguageFeatureParser.isCaseOrDefault(shallowEntity)) {
				currentCaseOrDefault = shallowEntity;
				continue;
			}

			if (currentCaseOrDefault != null) {
				// Each put overwrites the previous value for this label, leaving the last child
				// before the next label. For example, children [case A, s1, s2, case B, s3] give
				// A→s2 and B→s3.
				mapping.put(currentCaseOrDefault, shallowEntity);
			}
		}

		return mapping;
	}

}
