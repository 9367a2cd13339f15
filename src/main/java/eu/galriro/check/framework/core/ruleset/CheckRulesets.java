package eu.galriro.check.framework.core.ruleset;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Holds the {@link CheckRuleset}s of a check that implements several guideline rules. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CheckRulesets {

	/** The rules the check implements. */
	CheckRuleset[] value();
}
