goog.provide('ts.user.MelnevoUserPerspective');
