/*
 * Builds the OpenAPI model from JAX-RS resource methods by extending the Swagger Reader. For each
 * method, parseMethod first drops Web UI services and then fills in default produced and consumed
 * media types from VersionRoutingHandler. It then lets the base reader build the Operation and
 * decorates it with public API text, permission text and authentication error responses.
 * processRequestBody applies the same consumes defaulting to request bodies, with a separate
 * default set for primitive schemas. Subclasses narrow what is documented by overriding
 * shouldHideService.
 */
package org.solmerio.engine.service.api.doc;

import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;

import io.swagger.v3.core.util.ReflectionUtils;
import io.swagger.v3.jaxrs2.Reader;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.Encoding;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.NumberSchema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.servers.Server;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.authorization.RequiresUserPermission;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.api.versioning.VersionRoutingHandler;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Custom JAX-RS Swagger reader. Differences to the base reader: - This one automatically sets the produced and consumed
 * media types of endpoints to the defaults of the {@link VersionRoutingHandler} if none are given. - Request bodies
 * with primitive schemas default to the primitive consumed media types. - Services of type {@link EServiceType#WEB_UI}
 * are not added to the OpenAPI documentation.
 */
public class ApiReader extends Reader {

	/**
	 * Required for {@link #getConsumedMediaTypesOrDefault(Parameter, Consumes, Consumes)}.
	 */
	private static final Set<Class<?>> PRIMITIVE_SCHEMA_CLASSES = new HashSet<>(Arrays.asList(StringSchema.class,
			IntegerSchema.class, NumberSchema.class, BooleanSchema.class));

	/**
	 * Order matters here: hidden methods return before any work, defaults must be set before the
	 * base reader runs, and the decorations need the finished Operation.
	 */
	public Operation parseMethod(Method method, List<Parameter> globalParameters, Produces methodProduces,
			Produces classProduces, Consumes methodConsumes, Consumes classConsumes,
			List<SecurityRequirement> classSecurityRequirements, Optional<ExternalDocumentation> classExternalDocs,
			Set<String> classTags, List<Server> classServers, boolean isSubresource, RequestBody parentRequestBody,
			ApiResponses parentResponses, JsonView jsonViewAnnotation, ApiResponse[] classResponses,
			AnnotatedMethod annotatedMethod) {
		// A hidden method gets null instead of an Operation, so nothing is documented for it.
		if (shouldHideService(method)) {
			return null;
		}

		// A method without its own @Produces gets a synthetic annotation holding
		// VersionRoutingHandler's defaults for that method.
		if (methodProduces == null) {
			methodProduces = buildProduces(VersionRoutingHandler.getDefaultProducedMediaTypes(method));
		}

		if (methodConsumes == null) {
			methodConsumes = buildConsumes(VersionRoutingHandler.getDefaultConsumedMediaTypes(method));
		}

		// The base reader receives the synthetic annotations as if they had been declared on the
		// method.
		Operation operation = super.parseMethod(method, globalParameters, methodProduces, classProduces, methodConsumes,
				classConsumes, classSecurityRequirements, classExternalDocs, classTags, classServers, isSubresource,
				parentRequestBody, parentResponses, jsonViewAnnotation, classResponses);

		// Public API text is appended before the permission text, so it comes first in the final
		// description.
		enhanceWithPublicApiInformation(operation, method);

		// Add permission information
		operation.setDescription(operation.getDescription() + getPermissionDescription(method));

		// Error responses are added after the base reader ran, on top of whatever responses it
		// built.
		appendApiResponses(operation.getResponses(), method);

		return operation;
	}

	/**
	 * Overridden to correctly set consume types.
	 */
	@Override
	protected void processRequestBody(Parameter requestBodyParameter, Operation operation, Consumes methodConsumes,
			Consumes classConsumes, List<Parameter> operationParameters, Annotation[] paramAnnotations, Type type,
			JsonView jsonViewAnnotation, Map<String, Encoding> encodings) {
		// Defaults are resolved here from the request body's schema rather than from the method,
		// because only the parameter tells whether the body is primitive.
		Consumes consumesOrDefault = buildConsumes(
				getConsumedMediaTypesOrDefault(requestBodyParameter, methodConsumes, classConsumes));
		// The class-level consumes is passed as null because consumesOrDefault already holds the
		// chosen types, with the method annotation first, then the class one, then a default.
		super.processRequestBody(requestBodyParameter, operation, consumesOrDefault, null, operationParameters,
				paramAnnotations,
				type, jsonViewAnnotation, encodings);
	}

	/**
	 * Returns the media type associated with the given method or class or, if no such annotation is present, the
	 * matching default consumed media type, depending on the raw (i.e. "de-facto textual")-ness of the request body
	 * parameter
	 */
	private static List<MediaType> getConsumedMediaTypesOrDefault(Parameter requestBodyParameter,
			Consumes methodConsumes, Consumes classConsumes) {
		// The method annotation wins over the class one. For example, with no method @Consumes and
		// a class @Consumes("text/plain"), the result is [text/plain].
		Optional<String[]> mediaTypes = Stream.of(methodConsumes, classConsumes)
				.filter(Objects::nonNull).findFirst().map(Consumes::value);
		if (mediaTypes.isPresent()) {
			return CollectionUtils.map(mediaTypes.get(), MediaType::valueOf);
		}
		// A body whose schema is exactly a string, integer, number or boolean schema class gets
		// the primitive defaults. Any other schema, such as an object schema, gets the general
		// defaults.
		if (PRIMITIVE_SCHEMA_CLASSES.contains(requestBodyParameter.getSchema().getClass())) {
			return VersionRoutingHandler.DEFAULT_PRIMITIVE_CONSUMED_MEDIA_TYPES;
		}
		return VersionRoutingHandler.DEFAULT_CONSUMED_MEDIA_TYPES;
	}

	private static void appendApiResponses(ApiResponses responses, Method method) {
		// Endpoints that need no login get no error responses at all.
		if (ReflectionUtils.getAnnotation(method, RequiresNoLogin.class) != null) {
			return;
		}
		// Any endpoint that requires login documents 401. Endpoints marked RequiresNoPermission
		// stop after that, and all others also document 403.
		responses.addApiResponse("401 Unauthorized", response(
				"No authentication header was provided or the credentials were invalid."));
		if (ReflectionUtils.getAnnotation(method, RequiresNoPermission.class) != null) {
			return;
		}
		responses.addApiResponse("403 Forbidden", response(
				"The user is authenticated, but does not have the necessary permissions to access the endpoint."));
		if (ReflectionUtils.getAnnotation(method, RequiresProjectPermission.class) != null) {
			// Project and user permissions both refer to an entity taken from the path, so they
			// also document 404 for a missing entity.
			responses.addApiResponse("404 Not Found", response("The project does not exist."));
		}
		if (ReflectionUtils.getAnnotation(method, RequiresUserPermission.class) != null) {
			responses.addApiResponse("404 Not Found", response("The user does not exist."));
		}
	}

	private static io.swagger.v3.oas.models.responses.ApiResponse response(String description) {
		// The fully qualified name is needed because the imported ApiResponse is the annotation
		// type, not the model class.
		io.swagger.v3.oas.models.responses.ApiResponse apiResponse = new io.swagger.v3.oas.models.responses.ApiResponse();
		apiResponse.setDescription(description);
		return apiResponse;
	}

	/** Helper for creating an annotation mock. */
	private Produces buildProduces(List<MediaType> mediaTypes) {
		// Because annotations are interfaces, an anonymous implementation lets computed media
		// types pass through APIs that expect a real @Produces annotation.
		return new Produces() {

			@Override
			public Class<? extends Annotation> annotationType() {
				return Produces.class;
			}

			@Override
			public String[] value() {
				// The array is rebuilt from the list on every call to value().
				return mediaTypes.stream().map(MediaType::toString).toArray(String[]::new);
			}
		};
	}

	/** Helper for creating an annotation mock. */
	private Consumes buildConsumes(List<MediaType> mediaTypes) {
		// This mirrors buildProduces, for @Consumes.
		return new Consumes() {

			@Override
			public Class<? extends Annotation> annotationType() {
				return Consumes.class;
			}

			@Override
			public String[] value() {
				return mediaTypes.stream().map(MediaType::toString).toArray(String[]::new);
			}
		};
	}

	/**
	 * Reads the metadata in the {@link org.solmerio.engine.service.api.versioning.PublicApi} annotation and enhances the
	 * documentation of the {@link Operation}.
	 */
	private static void enhanceWithPublicApiInformation(Operation operation, Method method) {
		// The annotation is looked up on the method or on its class, so a class-level PublicApi
		// marks every method in it.
		PublicApi publicApi = ServiceAnnotationUtils.getMethodOrClassAnnotation(PublicApi.class, method);
		if (publicApi == null) {
			return;
		}
		// The deprecation flag comes from the annotation's deprecation data, not from Java's
		// @Deprecated.
		operation.setDeprecated(ServiceAnnotationUtils.isDeprecated(publicApi));

		operation.setDescription(operation.getDescription() + getPublicApiDescription(publicApi));
	}

	/**
	 * Returns true if the service should NOT be added to the API documentation.
	 */
	protected boolean shouldHideService(Method method) {
		// Only services whose type is WEB_UI are hidden here; API and DEBUG services stay visible.
		return ServiceAnnotationUtils.getServiceType(method) == EServiceType.WEB_UI;
	}

	/** Returns a description of the required permissions. */
	private static String getPermissionDescription(Method method) {
		// Every permission annotation type is checked in turn, and absent ones contribute an empty
		// string. For example, a RequiresGlobalPermission whose permissions have readable names
		// "A" and "B" adds a new line reading "The API requires the user to have A, B
		// permissions."
		String description = getDescription(method, RequiresProjectPermission.class,
				annotation -> "\nThe API requires the user to have "
						+ Arrays.stream(annotation.value()).map(p -> p.readableName).collect(Collectors.joining(", "))
						+ " permissions on the " + annotation.entityPathParameter() + ".");

		description += getDescription(method, RequiresGlobalPermission.class,
				annotation -> "\nThe API requires the user to have "
						+ Arrays.stream(annotation.value()).map(p -> p.readableName).collect(Collectors.joining(", "))
						+ " permissions.");

		description += getDescription(method, RequiresUserPermission.class,
				annotation -> "\nThe API requires the user to have "
						+ Arrays.stream(annotation.value()).map(p -> p.readableName).collect(Collectors.joining(", "))
						+ " permissions on the " + annotation.entityPathParameter() + ".");

		// Basic permissions also name the scope, so the sentence reads "... permissions on the
		// <scope name> <entity path parameter>."
		description += getDescription(method, RequiresBasicPermission.class,
				annotation -> "\nThe API requires the user to have " + Arrays.stream(annotation.permissions())
						.map(p -> p.readableName).collect(Collectors.joining(", ")) + " permissions on the "
						+ annotation.scope().readableName + " " + annotation.entityPathParameter() + ".");

		// Complex and no-permission annotations carry their own description text, which is
		// appended as it is.
		description += getDescription(method, RequiresComplexPermission.class,
				annotation -> "\n" + annotation.value().getDescription());

		description += getDescription(method, RequiresNoPermission.class,
				annotation -> "\n" + annotation.description());

		description += getDescription(method, RequiresNoLogin.class, annotation -> "\n" + annotation.description());

		return description;
	}

	/**
	 * Returns the description from the given method, or an empty string if the {@code annotationClass} is not present.
	 */
	private static <A extends Annotation> String getDescription(Method method, Class<A> annotationClass,
			Function<A, String> descriptionProvider) {
		// The annotation is read from the method through the Swagger ReflectionUtils helper.
		A permissionAnnotation = ReflectionUtils.getAnnotation(method, annotationClass);
		if (permissionAnnotation == null) {
			return "";
		}
		return descriptionProvider.apply(permissionAnnotation);
	}

	/**
	 * Returns information about the {@link PublicApi} metadata to enhance the description.
	 */
	private static String getPublicApiDescription(PublicApi annotation) {
		// Example: since "7.0" with deprecatedSince "8.0" gives "...since Melnevo 7.0 and has
		// been marked deprecated starting with Melnevo 8.0."
		String description = "\nThis service is public API since Melnevo " + annotation.since();
		if (ServiceAnnotationUtils.isDeprecated(annotation)) {
			description += " and has been marked deprecated starting with Melnevo " + annotation.deprecatedSince();
		}
		return description + ".";
	}
}
