goog.provide('ts.dashboard.MelnevoDashboardPerspective');
