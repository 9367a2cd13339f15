/*
 * This is the scheduled trigger that updateSchedule in LDAPServerDescription names. It gives the
 * base class a new LDAPProvider on each call.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerAutoBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

/**
 * Auto-synchronization with LDAP server.
 */
public class LDAPSynchronizeTriggerAuto extends AuthenticationToolSynchronizeTriggerAutoBase {

	@Override
	protected IAuthenticationToolProvider getToolProvider() {
		return new LDAPProvider();
	}
}
