/*
 * Builds the OpenAPI operation for each JAX-RS resource method by extending the swagger Reader
 * with the project's own annotations. parseMethod first drops methods that shouldHideService
 * rejects, then fills in default produced and consumed media types from VersionRoutingHandler
 * before delegating to the swagger parser. The resulting operation is then enriched in three
 * steps: a public API note and deprecation flag, a permission text built from whichever permission
 * annotations are present, and standard 401/403/404 responses. Request bodies get a consumed media
 * type resolved from the method's or class's Consumes, falling back to defaults chosen by the
 * body's schema class. Subclasses can narrow the set of documented methods by overriding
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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.service.api.authentication.ARequiresNoLogin;
import org.solmerio.engine.service.api.authorization.ARequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.ARequiresComplexPermission;
import org.solmerio.engine.service.api.authorization.ARequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.ARequiresNoPermission;
import org.solmerio.engine.service.api.authorization.ARequiresProjectPermission;
import org.solmerio.engine.service.api.authorization.ARequiresUserPermission;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.api.versioning.APublicApi;
import org.solmerio.engine.service.api.versioning.VersionRoutingHandler;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This enhances the reading of endpoint information for the api documentation with our custom
 * annotations.
 */
public class ApiReader extends Reader {

    /**
     * Schema classes of scalar request bodies; a body whose schema class is exactly one of these
     * gets the primitive default consumed media types instead of the general ones when no Consumes
     * annotation applies.
     */
    private static final Set<Class<?>> PRIMITIVE_SCHEMA_CLASSES = new HashSet<>(Arrays.asList(
            StringSchema.class,
            IntegerSchema.class,
            NumberSchema.class,
            BooleanSchema.class));

    public Operation parseMethod(Method method, List<Parameter> globalParameters,
                                 Produces methodProduces, Produces classProduces, Consumes methodConsumes, Consumes classConsumes,
                                 List<SecurityRequirement> classSecurityRequirements, Optional<ExternalDocumentation> classExternalDocs,
                                 Set<String> classTags, List<Server> classServers, boolean isSubresource, RequestBody parentRequestBody,
                                 ApiResponses parentResponses, JsonView jsonViewAnnotation, ApiResponse[] classResponses,
                                 AnnotatedMethod annotatedMethod) {

        // A hidden method yields null instead of an operation, so none of the enrichment steps
        // below run for it.
        if (shouldHideService(method)) {
            return null;
        }

        // We use the global default instead of the swagger default.
        if (methodProduces == null) methodProduces = buildProduces(VersionRoutingHandler.getDefaultProducedMediaTypes(method));
        // The defaults are looked up per method, so only a missing method-level annotation is
        // replaced; the class-level Produces and Consumes are still forwarded unchanged.
        if (methodConsumes == null) methodConsumes = buildConsumes(VersionRoutingHandler.getDefaultConsumedMediaTypes(method));

        // The swagger parser must run first because every step below modifies the operation it
        // returns.
        Operation operation = super.parseMethod(method, globalParameters, methodProduces, classProduces, methodConsumes, classConsumes, classSecurityRequirements, classExternalDocs, classTags, classServers, isSubresource, parentRequestBody, parentResponses, jsonViewAnnotation, classResponses);

        // The public API note is appended before the permission text, so the final description
        // reads: parsed description, then public API note, then permission lines.
        enhanceWithPublicApiInformation(operation, method);
        operation.setDescription(operation.getDescription() + getPermissionDescription(method));
        appendApiResponses(operation.getResponses(), method);

        return operation;
    }

    @Override
    protected void processRequestBody(Parameter requestBodyParameter, Operation operation,
                                      Consumes methodConsumes, Consumes classConsumes, List<Parameter> operationParameters,
                                      Annotation[] paramAnnotations, Type type, JsonView jsonViewAnnotation) {
        // The method-then-class choice is resolved here into one synthetic Consumes, which is
        // passed as the method value with the class slot set to null, so the parent sees a single
        // source.
        Consumes consumesOrDefault = buildConsumes(getConsumedMediaTypesOrDefault(requestBodyParameter, methodConsumes, classConsumes));
        super.processRequestBody(requestBodyParameter, operation, consumesOrDefault, null, operationParameters, paramAnnotations, type, jsonViewAnnotation);
    }

    private static List<MediaType> getConsumedMediaTypesOrDefault(Parameter requestBodyParameter,
                                                          Consumes methodConsumes, Consumes classConsumes) {
        // Method-level Consumes wins over class-level; e.g. with no method annotation and a class
        // annotation of "text/plain", the result is a one-element list holding text/plain.
        Optional<String[]> mediaTypes = Stream.of(methodConsumes, classConsumes).filter(Objects::nonNull).findFirst().map(Consumes::value);
        if (mediaTypes.isPresent()) {
            return CollectionUtils.map(mediaTypes.get(), MediaType::valueOf);
        } else {
            // The lookup compares exact classes, so a schema whose class is a subclass of one of
            // these does not count as primitive; the request body parameter must carry a schema
            // here.
            if (PRIMITIVE_SCHEMA_CLASSES.contains(requestBodyParameter.getSchema().getClass())) {
                return VersionRoutingHandler.DEFAULT_PRIMITIVE_CONSUMED_MEDIA_TYPES;
            } else {
                return VersionRoutingHandler.DEFAULT_CONSUMED_MEDIA_TYPES;
            }
        }
    }

    /**
     * Adds the default unauthorized, forbidden and not found responses according to the permission
     * annotations of the method.
     */
    private static void appendApiResponses(ApiResponses responses, Method method) {
        // The checks cascade: a login-free endpoint gets no error responses at all, and one
        // needing no permission gets only the 401 entry.
        if (ReflectionUtils.getAnnotation(method, ARequiresNoLogin.class) != null) return;

        responses.addApiResponse("401 Unauthorized", response("No authentication header was provided or the credentials were invalid."));

        if (ReflectionUtils.getAnnotation(method, ARequiresNoPermission.class) != null) return;

        responses.addApiResponse("403 Forbidden", response("The user is authenticated, but does not have the necessary permissions to access the endpoint."));

        if (ReflectionUtils.getAnnotation(method, ARequiresProjectPermission.class) != null) {
            // Both 404 entries share the same response key, so when a method has both project and
            // user permission annotations the user text replaces the project text.
            responses.addApiResponse("404 Not Found", response("The project does not exist."));
        }
        if (ReflectionUtils.getAnnotation(method, ARequiresUserPermission.class) != null) {
            responses.addApiResponse("404 Not Found", response("The user does not exist."));
        }
    }

    /**
     * Builds the model response type, which is written fully qualified because the imported
     * ApiResponse name refers to the swagger annotation.
     */
    private static io.swagger.v3.oas.models.responses.ApiResponse response(String description) {
        io.swagger.v3.oas.models.responses.ApiResponse apiResponse = new io.swagger.v3.oas.models.responses.ApiResponse();
        apiResponse.setDescription(description);
        return apiResponse;
    }

    /**
     * Creates an annotation instance at runtime so list-based defaults can be passed where the
     * swagger parser expects a Produces; value() converts the list to strings each time it is
     * called.
     */
    private Produces buildProduces(List<MediaType> mediaTypes) {
        return new Produces() {
            @Override
            public Class<? extends Annotation> annotationType() {
                return Produces.class;
            }

            @Override
            public String[] value() {
                return mediaTypes.stream().map(MediaType::toString).toArray(String[]::new);
            }
        };
    }

    /**
     * Same runtime-annotation approach as buildProduces, for the consumed media types.
     */
    private Consumes buildConsumes(List<MediaType> mediaTypes) {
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
     * Adds information if this service is public API to the service documentation.
     */
    private static void enhanceWithPublicApiInformation(Operation operation, Method method) {
        APublicApi publicApi = ServiceAnnotationUtils.getMethodOrClassAnnotation(APublicApi.class, method);
        if (publicApi == null) {
            return;
        }
        // The deprecation flag is only touched when the annotation is found; otherwise whatever
        // the swagger parser set is kept.
        operation.setDeprecated(ServiceAnnotationUtils.isDeprecated(publicApi));
        operation.setDescription(operation.getDescription() + getPublicApiDescription(publicApi));
    }

    /**
     * Whether to hide the service in the documentation. Can be overridden by subclasses.
     */
    protected boolean shouldHideService(Method method) {
        // Base rule hides only web UI services; PublicApiReader adds a further filter on top of
        // this result.
        return ServiceAnnotationUtils.getServiceType(method) == EServiceType.WEB_UI;
    }

    /**
     * Creates the description of the permission annotations present on the given method. Each
     * description lambda is only evaluated if its annotation is present.
     *
     * @return description to append to the API documentation, may be the empty string
     */
    private static String getPermissionDescription(Method method) {
        // Each fragment starts with a line break and the checks run in a fixed order, so several
        // annotations produce several lines; e.g. a global permission annotation with permissions
        // whose readable names are read and write yields "\nThe API requires the user to have
        // read, write permissions.".
        String description = getDescription(
                method,
                ARequiresProjectPermission.class,
                annotation -> "\nThe API requires the user to have " + Arrays.stream(annotation.value()).map(p -> p.readableName).collect(Collectors.joining(", ")) + " permissions on the " + annotation.entityPathParameter() + ".");

        description += getDescription(
                method,
                ARequiresGlobalPermission.class,
                annotation -> "\nThe API requires the user to have " + Arrays.stream(annotation.value()).map(p -> p.readableName).collect(Collectors.joining(", ")) + " permissions.");

        description += getDescription(
                method,
                ARequiresUserPermission.class,
                annotation -> "\nThe API requires the user to have " + Arrays.stream(annotation.value()).map(p -> p.readableName).collect(Collectors.joining(", ")) + " permissions on the " + annotation.entityPathParameter() + ".");

        description += getDescription(
                method,
                ARequiresBasicPermission.class,
                annotation -> "\nThe API requires the user to have " + Arrays.stream(annotation.permissions()).map(p -> p.readableName).collect(Collectors.joining(", ")) + " permissions on the " + annotation.scope().readableName + " " + annotation.entityPathParameter() + ".");

        description += getDescription(method,
                ARequiresComplexPermission.class,
                annotation -> "\n" + annotation.value().getDescription());

        description += getDescription(
                method,
                ARequiresNoPermission.class,
                annotation -> "\n" + annotation.description());

        description += getDescription(
                method,
                ARequiresNoLogin.class,
                annotation -> "\n" + annotation.description());
        // With none of the listed annotations present the result is the empty string, so the
        // description is left unchanged apart from the concatenation itself.
        return description;
    }

    /**
     * Simplifies generating a consistent description for several permission annotations.
     * <p>
     * If the annotation is not present, an empty string is returned
     *
     * @param annotationClass     the annotation to search for
     * @param descriptionProvider a function that creates the description based on the annotation instance
     * @param <A>                 the type of the annotation class
     * @return the description or an empty string
     */
    private static <A extends Annotation> String getDescription(
            Method method,
            Class<A> annotationClass,
            Function<A, String> descriptionProvider) {
        // A missing annotation short-circuits here, so the description lambda never runs and may
        // freely read the annotation's attributes.
        A permissionAnnotation = ReflectionUtils.getAnnotation(method, annotationClass);

        if (permissionAnnotation == null) {
            return "";
        }

        return descriptionProvider.apply(permissionAnnotation);
    }

    /**
     * Adds the first version this service is public API to the service documentation.
     */
    private static String getPublicApiDescription(APublicApi annotation) {
        String description = "\nThis service is public API since Melnevo " + annotation.since();
        if (ServiceAnnotationUtils.isDeprecated(annotation)) {
            // Only added when the annotation counts as deprecated, giving e.g. "...since Melnevo
            // X and has been marked deprecated starting with Melnevo Y."
            description += " and has been marked deprecated starting with Melnevo " + annotation.deprecatedSince();
        }
        // The closing period is added in both the deprecated and non-deprecated case, so the
        // sentence always ends once.
        return description + ".";
    }
}
