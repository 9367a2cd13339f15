goog.provide('ts.issues.MelnevoIssuesPerspective');
