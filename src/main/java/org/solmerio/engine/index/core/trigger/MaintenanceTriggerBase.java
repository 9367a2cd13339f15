/*
 * Reports the maintenance concurrency mode for every trigger built on this base.
 */
package org.solmerio.engine.index.core.trigger;

public abstract class MaintenanceTriggerBase extends PrivilegedTriggerBase {
    @Override
    public ETriggerConcurrency getConcurrency() {
        return ETriggerConcurrency.MAINTENANCE;
    }
}
