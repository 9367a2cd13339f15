goog.provide('ts.delta.MelnevoDeltaPerspective');
