package com.melnevo.index.merge_request.commit_alerts;

import com.melnevo.index.commit_alert.CommitAlerts;

import java.util.List;

/**
 * Holds the commit alerts that were found in a specific merge request as well as the overall count of these commit
 * alerts.
 */
public record CommitAlertsInfo(List<CommitAlerts> commitAlerts, int totalCommitAlerts) {
}
