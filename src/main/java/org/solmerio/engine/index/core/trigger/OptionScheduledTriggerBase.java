/*
 * Lets maintenance triggers that were scheduled by an option look that option up. The job
 * parameter is split into an option name and a selector, and these are resolved against the server
 * option index of the global partition.
 */
package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

public abstract class OptionScheduledTriggerBase extends MaintenanceTriggerBase {
    protected <T extends IOption> T getTriggeringOption(Class<T> optionClass) throws StorageException {
        ServerOptionIndex optionIndex = IndexUtils
                .openServerOptionIndex(IndexUtils.getGlobalPartition(rootStorageSystemProvider));
        // The parameter is parsed next, so a run not started by an option must fail here first.
        CCSMAssert.isTrue(jobDescriptor.getParameter() != null, "Trigger was not scheduled by an option!");
        Pair<String, String> optionNameAndSelector = OptionRegistryBase
                .extractOptionNameAndSelector(jobDescriptor.getParameter());
        T option = ServerOptionRegistry.getInstance()
                .getOption("server", optionNameAndSelector.getFirst(), optionNameAndSelector.getSecond(), optionClass,
                        optionIndex);
        // Fails here when the lookup finds nothing, rather than handing null to the caller.
        CCSMAssert.isTrue(option != null, "Triggering option not found!");
        return option;
    }
}
