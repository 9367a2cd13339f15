goog.provide('ts.project_activity.ProjectActivityChart');
