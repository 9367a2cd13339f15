/*
 * Serves the logged-in user's findings notification rules through the inherited process method:
 * GET returns what the global findings rule index holds under the user's name, and PUT parses the
 * body into FindingsNotificationRules, rejects null and stores it under that same key.
 */
package com.melnevo.service.user.notifications;

import com.melnevo.index.notifications.findings.FindingsNotificationRuleIndex;
import com.melnevo.index.notifications.findings.FindingsNotificationRules;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

/** Service to load and store findings notification rules. */
@ASolmeRioService(id = "findings-notification-rules", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to manage the findings notification rules for a user.")
public class FindingsNotificationRuleService extends NotificationRuleServiceBase<FindingsNotificationRules> {

    public FindingsNotificationRuleService() {
        super(FindingsNotificationRules.class);
    }

    @Override
    protected FindingsNotificationRuleIndex getIndex() throws StorageException {
        // A new index handle is opened on every GET or PUT.
        return openGlobalIndex(FindingsNotificationRuleIndex.class, null);
    }

}
