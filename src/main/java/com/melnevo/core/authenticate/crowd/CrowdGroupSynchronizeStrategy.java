/*
 * Crowd variant of the asynchronous group synchronization base. It asks the Crowd server whether a
 * group's remote counterpart exists, creates a CrowdGroupImportStrategy for the import work, and
 * names CrowdSynchronizeTriggerManual as its trigger class. Everything else is inherited.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AsynchronousGroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Crowd-specific {@link IGroupSynchronizeStrategy}. Only the Crowd-specific methods for importing group and group
 * members need to be implemented.
 */
public class CrowdGroupSynchronizeStrategy extends AsynchronousGroupSynchronizeStrategyBase<CrowdServerDescription> {

    public CrowdGroupSynchronizeStrategy(NamedServer<CrowdServerDescription> server, ILogger logger) {
        super(server, logger);
    }

    @Override
    protected boolean groupExists(ServerOptionIndex optionIndex, UserGroup group)
            throws AuthenticationToolServiceException {
        // Checks the group's remote name, not its local one, against Crowd.
        return CrowdUtils.groupExists(getServer().getDescription(), group.getRemoteGroup());
    }

    @Override
    protected GroupImportStrategyBase<CrowdServerDescription> createGroupImportStrategy(
            NamedServer<CrowdServerDescription> server, ILogger logger) {
        // Builds a new import strategy on each call, bound to the server and logger given.
        return new CrowdGroupImportStrategy(server, logger);
    }

    @Override
    protected Class<? extends PrivilegedTriggerBase> getTriggerClass() {
        // Reports the manual trigger, while the schedule option in CrowdServerDescription names
        // CrowdSynchronizeTriggerAuto.
        return CrowdSynchronizeTriggerManual.class;
    }

}
