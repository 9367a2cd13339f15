package org.solmerio.engine.index.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;

/**
 * {@link Retention} of {@link AOptionFieldDescription} annotated fields that are tied to a concrete trigger.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target(ElementType.FIELD)
public @interface AScheduleOption {

	/** The trigger class this schedule is tied to. */
	Class<? extends OptionScheduledTriggerBase> triggerClass();
}
