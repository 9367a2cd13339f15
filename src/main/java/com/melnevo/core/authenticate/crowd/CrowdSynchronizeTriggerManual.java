/*
 * Runs a user and group synchronization with Crowd on demand, handing the base trigger a Crowd
 * provider.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerManualBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

/**
 * Manually triggered synchronization of users and groups via Crowd.
 */
public class CrowdSynchronizeTriggerManual extends AuthenticationToolSynchronizeTriggerManualBase {
    @Override
    protected IAuthenticationToolProvider getToolProvider() {
        // Creates a new provider on every call, and since CrowdProvider declares no fields,
        // nothing is shared between calls.
        return new CrowdProvider();
    }

}
