goog.provide('ts.audit.MelnevoAuditPerspective');
