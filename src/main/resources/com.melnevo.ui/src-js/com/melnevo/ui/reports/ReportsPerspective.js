goog.provide('ts.reports.ReportsPerspective');
