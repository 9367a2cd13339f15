package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** User resolution of a single SpecItem. */
@ExportToTypeScript
public record SpecItemUserResolution(@JsonProperty("resolvedAdditionalAssignees") List<User> resolvedAdditionalAssignees) {
}
