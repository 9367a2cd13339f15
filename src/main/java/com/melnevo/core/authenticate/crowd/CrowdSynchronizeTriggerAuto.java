package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerAutoBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

/**
 * Triggers automatic updates of users and groups synchronize via Crowd.
 */
public class CrowdSynchronizeTriggerAuto extends AuthenticationToolSynchronizeTriggerAutoBase {
    /**
     * A new provider per call; the provider keeps no state of its own here.
     */
    @Override
    protected IAuthenticationToolProvider getToolProvider() {
        return new CrowdProvider();
    }
}
