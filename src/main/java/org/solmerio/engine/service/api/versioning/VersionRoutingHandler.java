package org.solmerio.engine.service.api.versioning;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.glassfish.jersey.server.model.ModelProcessor;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.server.model.ResourceModel;

/**
 * This class is a JAX-RS {@link ModelProcessor} which implements routing resources according to versioning
 * information.
 */
@Provider
public class VersionRoutingHandler implements ModelProcessor {

    /**
     * Arrays.asList lists are fixed-size; callers must not add to them.
     */
    private static final List<MediaType> DEFAULT_PRODUCED_MEDIA_TYPES =
            Arrays.asList(MediaType.APPLICATION_JSON_TYPE);

    private static final List<MediaType> DEFAULT_PRODUCED_PRIMITIVE_MEDIA_TYPES =
            Arrays.asList(MediaType.TEXT_PLAIN_TYPE, MediaType.APPLICATION_JSON_TYPE);

    public static final Set<Class<?>> PRIMITIVE_TYPES = new HashSet<>(Arrays
            .<Class<?>>asList(boolean.class, char.class, byte.class, short.class, int.class, long.class, float.class,
                    double.class, Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class,
                    Float.class, Double.class, String.class));

    public static final List<MediaType> DEFAULT_CONSUMED_MEDIA_TYPES =
            Arrays.asList(MediaType.APPLICATION_JSON_TYPE);

    public static final List<MediaType> DEFAULT_PRIMITIVE_CONSUMED_MEDIA_TYPES =
            Arrays.asList(MediaType.TEXT_PLAIN_TYPE, MediaType.APPLICATION_JSON_TYPE);

    @Override
    public ResourceModel processResourceModel(ResourceModel resourceModel, Configuration configuration) {
        // The model is rebuilt from scratch, so every resource has to be passed through
        // modifyResource.
        ResourceModel.Builder newResourceModelBuilder = new ResourceModel.Builder(false);
        for (final Resource resource : resourceModel.getResources()) {
            newResourceModelBuilder.addResource(modifyResource(resource));
        }

        return newResourceModelBuilder.build();
    }

    /**
     * Returns a copy of the resource (and its child resources) with default and versioned media types added.
     */
    private static Resource modifyResource(Resource resource) {
        Resource.Builder resourceBuilder = Resource.builder(resource);

        for (final ResourceMethod method : resource.getAllMethods()) {
            ResourceMethod.Builder builder = resourceBuilder.updateMethod(method);

            // Defaults are applied first so that versioned flavors below are derived from the
            // completed produced types.
            appendDefaultMediaTypes(method, builder);
            PublicApi publicApiAnnotation = ServiceAnnotationUtils.
                    getMethodAnnotation(PublicApi.class, method.getInvocable().getDefinitionMethod());
            if (publicApiAnnotation == null) {
                // Only public APIs receive versioned media types.
                continue;
            }

            // Add versioned flavors of the produced media types for all versions supported by the public API.
            appendVersionedMediaTypes(builder, method, publicApiAnnotation);
        }

        for (Resource childResource : resource.getChildResources()) {
            // Child resources are processed recursively so sub-resource methods get the same media
            // types.
            resourceBuilder.replaceChildResource(childResource, modifyResource(childResource));
        }

        return resourceBuilder.build();
    }

    /**
     * Adds the default media types for methods that don't declare produced or consumed types.
     */
    private static void appendDefaultMediaTypes(ResourceMethod method, ResourceMethod.Builder builder) {
        Method definitionMethod = method.getInvocable().getDefinitionMethod();
        if (method.getProducedTypes().isEmpty()) {
            // Deprecated methods get an empty list here, leaving their produced types to be filled
            // by the versioned flavors only.
            builder.produces(getDefaultProducedMediaTypes(definitionMethod));
        }
        if (method.getConsumedTypes().isEmpty()) {
            builder.consumes(getDefaultConsumedMediaTypes(definitionMethod));
        }
    }

    /**
     * Returns the type of the parameter annotated by {@link RequestBody}, or null if there is none.
     */
    private static Class<?> methodRequestBodyType(Method definitionMethod) {
        Annotation[][] parameterAnnotations = definitionMethod.getParameterAnnotations();
        for (int i = 0; i < parameterAnnotations.length; ++i) {
            for (Annotation annotation : parameterAnnotations[i]) {
                if (annotation instanceof RequestBody) {
                    // The parameter annotations and parameter types share the same index.
                    return definitionMethod.getParameterTypes()[i];
                }
            }
        }
        return null;
    }

    /**
     * Returns a list of the non-versioned media types that will be produced by the method.
     * The result list is based on the return type of the handler method or whether the method is deprecated or not.
     * Primitive return types allow text and JSON whereas all other return types only allow JSON.
     * Deprecated methods get an empty list.
     */
    public static List<MediaType> getDefaultProducedMediaTypes(Method definitionMethod) {
        PublicApi publicApiAnnotation = ServiceAnnotationUtils.getMethodAnnotation(PublicApi.class, definitionMethod);
        if (publicApiAnnotation != null && ServiceAnnotationUtils.isDeprecated(publicApiAnnotation)) {
            // Deprecated public APIs produce no plain media types, so they are reachable only
            // through versioned ones.
            return Collections.emptyList();
        }
        if (PRIMITIVE_TYPES.contains(definitionMethod.getReturnType())) {
            return DEFAULT_PRODUCED_PRIMITIVE_MEDIA_TYPES;
        }
        return DEFAULT_PRODUCED_MEDIA_TYPES;
    }

    /**
     * Returns a list of non-versioned media types that are accepted by the method.
     * Methods without request body accept any media type. Otherwise the result list consists of either primitive or
     * default media types based on whether the method consumes a primitive type as request body or not.
     *
     * @see #getDefaultProducedMediaTypes(Method)
     */
    public static List<MediaType> getDefaultConsumedMediaTypes(Method method) {
        Class<?> bodyType = methodRequestBodyType(method);
        if (bodyType == null) {
            // Without a request body the method matches any content type.
            return Collections.singletonList(MediaType.WILDCARD_TYPE);
        }
        if (PRIMITIVE_TYPES.contains(bodyType)) {
            return DEFAULT_PRIMITIVE_CONSUMED_MEDIA_TYPES;
        }
        return DEFAULT_CONSUMED_MEDIA_TYPES;
    }

    private static void appendVersionedMediaTypes(ResourceMethod.Builder builder, ResourceMethod method,
            PublicApi publicApiAnnotation) {
        // Produced types are added to those already set, so plain and versioned types coexist.
        builder.produces(convertToVersionedMediaTypes(publicApiAnnotation, method.getProducedTypes()));
    }

    /**
     * Returns versioned flavors of the given media types for every version from the API's introduction up to (but
     * excluding) its deprecation version.
     */
    private static List<MediaType> convertToVersionedMediaTypes(PublicApi publicApiAnnotation,
            List<MediaType> mediaTypes) {
        if (mediaTypes.isEmpty()) {
            // An empty list (as for deprecated methods) still yields versioned JSON types.
            mediaTypes = DEFAULT_PRODUCED_MEDIA_TYPES;
        }
        List<MediaType> versionedMediaTypes = new ArrayList<>();

        EMelnevoVersion version = publicApiAnnotation.since();
        // The introduction version is always included, even if it equals the deprecation version.
        do {
            versionedMediaTypes.addAll(VersionedMediaTypeUtils.convertToVersionedMediaTypes(mediaTypes, version));

            version = version.nextOrNull();
        } while (version != null && version != publicApiAnnotation.deprecatedSince());
        return versionedMediaTypes;
    }

    @Override
    public ResourceModel processSubResource(ResourceModel subResourceModel, Configuration configuration) {
        return subResourceModel;
    }

}
