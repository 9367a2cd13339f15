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
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.doc.model.CustomModelConverter;

/**
 * Serves the OpenAPI (swagger) definition for this application. This class is annotated with {@link RequiresNoLogin},
 * so the definition can be read without authentication.
 */
@Path("openapi.{type:json|yaml}")
public class MelnevoApiResource {

	/**
	 * The servlet config for the swagger application. Supplied when the servlet container initialized this servlet and
	 * passed into the resource by Jersey.
	 */
	@Context
	private ServletConfig config;

	/**
	 * See {@link #config}. Contains the application including all registered resources from which the API definition is
	 * currently being created.
	 */
	@Context
	private Application app;

	/**
	 * Returns the OpenAPI definition based on the configuration of {@link #app}.
	 */
	@GET
	@Produces({ "application/json", "application/yaml" })
	@RequiresNoLogin
	@Operation(summary = "Get OpenAPI definition", description = "Returns an OpenAPI (formerly known as Swagger) definition for all available services.", tags = {
			"API" })
	public Response getOpenApi(@PathParam("type") String type,

			@Parameter(description = "Whether to include non-public API services.") @QueryParam("includeInternal") @DefaultValue("false") boolean includeInternal)
			throws Exception {
		// A fresh context is built and read on every request, so the definition always reflects
		// the resources currently registered.
		OpenAPI openApi = getOpenApiContext(includeInternal).read();
		if (openApi == null) {
			throw new NotFoundException();
		}

		// specify the security scheme for the API
		SecurityScheme basicAuthSecurityScheme = new SecurityScheme();
		basicAuthSecurityScheme.setType(SecurityScheme.Type.HTTP);
		basicAuthSecurityScheme.setScheme("basic");
		basicAuthSecurityScheme.setDescription("Basic authentication with username and access token");
		// The scheme is added after reading, so it appears in both the public and the internal
		// definition.
		openApi.getComponents().addSecuritySchemes("basicAuth", basicAuthSecurityScheme);

		// apply the newly defined security scheme to all endpoints
		SecurityRequirement securityRequirement = new SecurityRequirement();
		securityRequirement.addList("basicAuth");
		// A single global requirement marks every endpoint as needing basic auth in the document,
		// including endpoints annotated with RequiresNoLogin.
		openApi.security(Collections.singletonList(securityRequirement));

		// The path pattern only allows json or yaml, so anything other than yaml is served as
		// JSON.
		if (StringUtils.isNotBlank(type) && type.trim().equalsIgnoreCase("yaml")) {
			return Response.ok().entity(Yaml.pretty(openApi)).type("application/yaml").build();
		} else {
			// JSON is sent as bytes with an explicit type, so the entity is not encoded again by a
			// JSON provider.
			return Response.ok(org.solmerio.lib.commons.string.StringUtils.stringToBytes(Json.pretty(openApi)))
					.type(MediaType.APPLICATION_JSON_TYPE).build();
		}

	}

	/**
	 * Initializes the {@link OpenApiContext} based on the current servlet config.
	 */
	private OpenApiContext getOpenApiContext(boolean includeInternal) throws OpenApiConfigurationException {
		SwaggerConfiguration apiConfiguration = new SwaggerConfiguration();
		apiConfiguration.setPrettyPrint(true);

		JaxrsOpenApiContextBuilder contextBuilder = new JaxrsOpenApiContextBuilder();
		// Need to account for the two different endpoints.
		contextBuilder.setCtxId(ServletConfigContextUtils.getContextIdFromServletConfig(config) + includeInternal);
		contextBuilder.setServletConfig(config);
		contextBuilder.setApplication(app);
		contextBuilder.setOpenApiConfiguration(apiConfiguration);

		// The context is built without initializing, so the reader and converters can be replaced
		// before init runs.
		OpenApiContext ctx = contextBuilder.buildContext(false);

		ctx.setOpenApiReader(getReader(includeInternal));
		ctx.setModelConverters(Collections.singleton(new CustomModelConverter()));

		// init must come after the reader and converters are set, otherwise the definition would
		// be read with the default reader.
		ctx.init();
		return ctx;
	}

	/**
	 * Returns the {@link ApiReader} that is responsible for parsing the API.
	 */
	private static ApiReader getReader(boolean includeInternal) {
		if (includeInternal) {
			// The internal view uses ApiReader, which still hides Web UI services; only
			// PublicApiReader also drops non-public ones.
			return new ApiReader();
		}
		return new PublicApiReader();
	}
}
