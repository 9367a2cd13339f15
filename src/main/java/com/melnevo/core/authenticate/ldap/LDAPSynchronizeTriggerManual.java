/*
 * This is the manual trigger that LDAPGroupSynchronizeStrategy.getTriggerClass names. It gives the
 * base class a new LDAPProvider on each call.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerManualBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

/**
 * Manual trigger entry for server synchronization.
 */
public class LDAPSynchronizeTriggerManual extends AuthenticationToolSynchronizeTriggerManualBase {

	@Override
	protected IAuthenticationToolProvider getToolProvider() {
		return new LDAPProvider();
	}
}
