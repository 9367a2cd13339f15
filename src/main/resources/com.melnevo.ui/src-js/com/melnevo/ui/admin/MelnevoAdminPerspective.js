goog.provide('ts.admin.MelnevoAdminPerspective');
