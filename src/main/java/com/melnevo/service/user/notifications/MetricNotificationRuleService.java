/*
 * Serves the logged-in user's metric notification rules through the inherited process method: GET
 * returns what the global metric rule index holds under the user's name, and PUT parses the body
 * into MetricNotificationRules, rejects null and stores it under that same key.
 */
package com.melnevo.service.user.notifications;

import com.melnevo.index.notifications.metrics.MetricNotificationRuleIndex;
import com.melnevo.index.notifications.metrics.MetricNotificationRules;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

/** Service to load and store metric notification rules. */
@ASolmeRioService(id = "metric-notification-rules", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to manage the metric notification rules for a user.")
public class MetricNotificationRuleService extends NotificationRuleServiceBase<MetricNotificationRules> {

    public MetricNotificationRuleService() {
        super(MetricNotificationRules.class);
    }

    @Override
    protected MetricNotificationRuleIndex getIndex() throws StorageException {
        // A new index handle is opened on every GET or PUT.
        return openGlobalIndex(MetricNotificationRuleIndex.class, null);
    }

}
