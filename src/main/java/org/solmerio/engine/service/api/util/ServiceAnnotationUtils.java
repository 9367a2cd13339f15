/*
 * Finds runtime annotations for JAX-RS resource methods. Lookups search the declaring class, then
 * the list of super classes, then the list of interfaces, and return the first hit. Method lookups
 * resolve the method again by name and parameter types on each of those types, so an annotation
 * placed on an overridden or interface-declared method is still found. Class-level lookup is the
 * fallback when no method carries the annotation. getServiceType and isDeprecated build on these
 * lookups.
 */
package org.solmerio.engine.service.api.util;

import com.melnevo.core.migration.EMelnevoVersion;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.container.ResourceInfo;

import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Utilities to make working with API annotations easier.
 */
public class ServiceAnnotationUtils {

    /**
     * Get an annotation found on either method or class.
     */
    public static <T extends Annotation> T getMethodOrClassAnnotation(Class<T> annotationClass, Method method) {
        // A method-level annotation wins, e.g. ServiceType on the method overrides a ServiceType
        // on its class.
        T methodAnnotation = getMethodAnnotation(annotationClass, method);

        if (methodAnnotation != null) {
            return methodAnnotation;
        }

        // The class search starts from the method's declaring class, not from any runtime
        // subclass.
        return getClassAnnotation(annotationClass, method.getDeclaringClass());
    }

    private static <T extends Annotation> T getClassAnnotation(Class<T> annotationClass, Class<?> resourceClass) {
        // The first match wins, so the declaring class takes precedence over super classes, and
        // super classes over interfaces.
        List<Class<?>> types = new ArrayList<>();
        types.add(resourceClass);
        types.addAll(ReflectionUtils.getSuperClasses(resourceClass));
        types.addAll(ReflectionUtils.getAllInterfaces(resourceClass));

        for (Class<?> type : types) {
            T methodAnnotation = type.getAnnotation(annotationClass);
            if (methodAnnotation != null) {
                return methodAnnotation;
            }
        }

        // null means no type in the hierarchy carries the annotation; callers must check for it.
        return null;
    }

    /**
     * Get an annotation found at the resource method, including its declarations in super classes and interfaces.
     */
    public static <T extends Annotation> T getMethodAnnotation(ResourceInfo resourceInfo, Class<T> annotationClass) {
        return getMethodAnnotation(annotationClass, resourceInfo.getResourceMethod());
    }

    public static <T extends Annotation> T getMethodAnnotation(Class<T> annotationClass, Method resourceMethod) {
        Class<?> resourceClass = resourceMethod.getDeclaringClass();
        List<Class<?>> types = new ArrayList<>();
        types.add(resourceClass);
        types.addAll(ReflectionUtils.getSuperClasses(resourceClass));
        types.addAll(ReflectionUtils.getAllInterfaces(resourceClass));
        for (Class<?> type : types) {
            try {
                // getMethod sees only public methods, including inherited ones; a type without a
                // matching public method throws and is skipped.
                Method method = type.getMethod(resourceMethod.getName(),
                        resourceMethod.getParameterTypes());
                // Method annotations are not inherited through overriding, which is why each type
                // in the hierarchy is tried separately.
                T methodAnnotation = method.getAnnotation(annotationClass);
                if (methodAnnotation != null) {
                    return methodAnnotation;
                }
            } catch (NoSuchMethodException e) { // NOSONAR
            }
        }
        return null;
    }

    public static EServiceType getServiceType(Method method) {
        ServiceType serviceTypeAnnotation = ServiceAnnotationUtils
                .getMethodOrClassAnnotation(ServiceType.class, method);
        if (serviceTypeAnnotation != null) {
            return serviceTypeAnnotation.value();
        }

        // Methods whose method and class hierarchy lack ServiceType default to API.
        return EServiceType.API;
    }

    public static boolean isDeprecated(PublicApi publicApi) {
        // The comparison is by identity against the annotation default, so only a value other than
        // VERSION_1_0_0 counts as deprecated.
        return publicApi.deprecatedSince() != EMelnevoVersion.VERSION_1_0_0;
    }
}
