package eu.galriro.check.framework.core.ruleset;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** States that a check implements the rule with the given id of a coding guideline. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(CheckRulesets.class)
public @interface CheckRuleset {

	/** The id of the rule within the guideline, e.g. {@code 8.4}. */
	String ruleId();

	/** The guideline. */
	ERuleset ruleset();
}
