/*
 * Serves the OpenAPI description of this JAX-RS application as JSON or YAML, chosen by the path
 * suffix. getOpenApi asks getOpenApiContext for a context built from the injected servlet config
 * and application, with the reader chosen by getReader from the includeInternal flag. It then
 * reads the spec, adds a global basic-auth security requirement and serializes it in the requested
 * format.
 */
package org.solmerio.engine.service.api.doc;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.jaxrs2.integration.JaxrsOpenApiContextBuilder;
import io.swagger.v3.jaxrs2.integration.ServletConfigContextUtils;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.integration.OpenApiConfigurationException;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.integration.api.OpenApiContext;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;

import java.util.Collections;

import javax.servlet.ServletConfig;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.service.api.authentication.ARequiresNoLogin;
import org.solmerio.engine.service.api.doc.model.CustomModelConverter;

/**
 * A resource implementing the OpenAPI service which returns the OpenAPI description of all available services.
 * The annotations of this class define the service and its parameters and are used to generate the OpenAPI spec.
 */
@Path("openapi.{type:json|yaml}")
public class MelnevoApiResource {

	/**
	 * Supplies the base context id and is handed to the context builder.
	 */
	@Context
	private ServletConfig config;

	/**
	 * The JAX-RS application whose resources the context scans.
	 */
	@Context
	private Application app;

	/**
	 * Marked ARequiresNoLogin, so AuthServiceFeature registers no authentication or authorization
	 * filter for it, and the spec can be fetched anonymously.
	 */
	@SuppressWarnings("rawtypes")
	@GET
	@Produces({"application/json", "application/yaml"})
	@ARequiresNoLogin
	@Operation(summary = "Get OpenAPI definition", description = "Returns an OpenAPI (formerly known as Swagger) definition for all available services.", tags = {
			"API"})
	public Response
			getOpenApi(@PathParam("type") String type, @Parameter(description = "Whether to include non-public API services.")
			@DefaultValue("false")
			@QueryParam("includeInternal") boolean includeInternal)
					throws Exception {
		// A fresh context is configured on every request, so the includeInternal flag of this call
		// decides which reader produces the spec.
		OpenAPI openAPI = getOpenApiContext(includeInternal).read();

		// A null spec from the reader is answered with 404 instead of an empty document.
		if (openAPI == null) {
			throw new NotFoundException();
		}

		SecurityScheme basicAuthSecurityScheme = new SecurityScheme();
		basicAuthSecurityScheme.setType(SecurityScheme.Type.HTTP);
		basicAuthSecurityScheme.setScheme("basic");
		basicAuthSecurityScheme.setDescription("Basic authentication with username and access token");
		// The key "basicAuth" must match the name used in the requirement below, or the
		// requirement would point at an undefined scheme.
		openAPI.getComponents().addSecuritySchemes("basicAuth", basicAuthSecurityScheme);

		SecurityRequirement securityRequirement = new SecurityRequirement();
		securityRequirement.addList("basicAuth");
		// Replaces any top-level security list with this single requirement, so every operation
		// defaults to basic auth in the spec.
		openAPI.security(Collections.singletonList(securityRequirement));

		// The path template only admits json or yaml, so every request that is not yaml falls
		// through to JSON.
		if (StringUtils.isNotBlank(type) && type.trim().equalsIgnoreCase("yaml")) {
			return Response.ok().entity(Yaml.pretty(openAPI)).type("application/yaml").build();
		} else {
			// The JSON text is sent as a byte array built by the project helper, not as a String
			// entity.
			return Response.ok(org.solmerio.lib.commons.string.StringUtils.stringToBytes(Json.pretty(openAPI))).type(MediaType.APPLICATION_JSON_TYPE).build();
		}
	}

	/**
	 * Configures and returns an OpenApi context that contains information about the service.
	 */
	private OpenApiContext getOpenApiContext(boolean includeInternal) throws OpenApiConfigurationException {
		SwaggerConfiguration apiConfiguration = new SwaggerConfiguration();
		apiConfiguration.setPrettyPrint(true);

		JaxrsOpenApiContextBuilder contextBuilder = new JaxrsOpenApiContextBuilder();
		// need a new ctxId if includeInternal changes to rebuild with the appropriate OpenApiReader
		contextBuilder.setCtxId(ServletConfigContextUtils.getContextIdFromServletConfig(config) + includeInternal);
		contextBuilder.setServletConfig(config);
		contextBuilder.setApplication(app);
		contextBuilder.setOpenApiConfiguration(apiConfiguration);
		// Passing true initializes the context while it is built, before the reader and converters
		// are replaced below.
		OpenApiContext context = contextBuilder.buildContext(true);
		context.setOpenApiReader(getReader(includeInternal));

		// Adds the converter that documents UniformPath and Color fields as plain string schemas.
		context.setModelConverters(Collections.singleton(new CustomModelConverter()));

		return context;
	}

	/** Returns instance based on whether the api should contain internal services */
	private static ApiReader getReader(boolean includeInternal) {
		// For example, includeInternal=true gives ApiReader with all services, and false gives
		// PublicApiReader.
		if (includeInternal) {
			return new ApiReader();
		}
		return new PublicApiReader();
	}
}
