goog.provide('ts.architecture.MelnevoAuditPerspective');
