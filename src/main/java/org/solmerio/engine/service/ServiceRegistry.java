package org.solmerio.engine.service;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.atteo.classindex.ClassIndex;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvents;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Registry containing all available services. Note: Services are matched by
 * prefix, so do not name a second service that has a prefix equal to the first
 * one's prefix.
 */
public class ServiceRegistry {

	/**
	 * A duplicate prefix or overlapping prefixes trigger an assertion failure in insertService,
	 * because findService returns the first prefix match and overlapping prefixes would make
	 * lookup order-dependent.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	private static final ServiceRegistry INSTANCE = new ServiceRegistry();

	/** Global services by prefix. */
	private final PairList<String, Class<? extends ISolmeRioService>> globalServices = new PairList<>();

	/** Project services by prefix. */
	private final PairList<String, Class<? extends ISolmeRioService>> projectServices = new PairList<>();

	/** Services with their expected critical events, per HTTP method. */
	private final Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> criticalEventServices = new EnumMap<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>>(
			EHttpMethod.class) {

		private static final long serialVersionUID = 1L;

		{
			// Only these four methods get lists; an annotation naming another method would make
			// get return null and fail on add.
			put(EHttpMethod.GET, new PairList<>());
			put(EHttpMethod.PUT, new PairList<>());
			put(EHttpMethod.POST, new PairList<>());
			put(EHttpMethod.DELETE, new PairList<>());
		}
	};

	/** Private constructor, this is a singleton. */
	private ServiceRegistry() {
		// empty
	}

	/** Returns singleton instance. */
	public static ServiceRegistry getInstance() {
		return INSTANCE;
	}

	/** Register global service. */
	@Deprecated
	public void registerGlobalService(String prefix, Class<? extends ISolmeRioService> serviceClass) {
		// All registration paths share the same prefix collision and duplicate checks.
		insertService(prefix, serviceClass, globalServices, criticalEventServices);
	}

	/** Register global unit test service (needed as services are immutable). */
	public void registerTestGlobalService(String prefix, Class<? extends ISolmeRioService> serviceClass) {
		insertService(prefix, serviceClass, globalServices, criticalEventServices);
	}

	/** Register project unit test service (needed as services are immutable). */
	public void registerTestProjectService(String prefix, Class<? extends ISolmeRioService> serviceClass) {
		insertService(prefix, serviceClass, projectServices, criticalEventServices);
	}

	/** Register a service if it supports SolmeRioService. */
	private void registerService(Class<? extends ISolmeRioService> serviceClass) {
		ASolmeRioService serviceAnnotation = serviceClass.getAnnotation(ASolmeRioService.class);
		// Registration requires the annotation; its id is the prefix and its scopes decide which
		// list or lists receive the class.
		CCSMAssert.isNotNull(serviceAnnotation,
				"Service class " + serviceClass.getName() + " does not implement the "
						+ ASolmeRioService.class.getName() + " interface.");

		ESolmeRioServiceScope[] scopes = serviceAnnotation.scopes();
		// A class with both scopes is inserted into both lists, each checked separately for
		// collisions.
		for (ESolmeRioServiceScope scope : scopes) {
			switch (scope) {
			case PROJECT:
				insertService(serviceAnnotation.id(), serviceClass, projectServices, criticalEventServices);
				break;
			case GLOBAL:
				insertService(serviceAnnotation.id(), serviceClass, globalServices, criticalEventServices);
				break;
			default:
				CCSMAssert.fail("New unhandled service scope!");
				break;
			}
		}
	}

	/** Inserts a service into the registry. */
	private synchronized static void insertService(String prefix,
			Class<? extends ISolmeRioService> serviceClass,
			PairList<String, Class<? extends ISolmeRioService>> serviceList,
			Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> criticalEventServices) {
		// check if service is already contained so it won't be reentered

		for (int i = 0; i < serviceList.size(); i++) {
			// Re-registering the same class is silently ignored, even under a different prefix.
			// This check runs before the collision test, so entries of the same class are never
			// reported as conflicts.
			if (serviceList.getSecond(i) == serviceClass) {
				// already contained
				return;
			}

			// check for conflicts
			String collisionPrefix = serviceList.getFirst(i);
			// Either prefix being a prefix of the other counts as a collision; for example "user"
			// and "users" collide, and an empty prefix collides with everything.
			if (prefix.startsWith(collisionPrefix)
					|| collisionPrefix.startsWith(prefix)) {
				CCSMAssert.fail(
						"Services are misconfigured. " + "Had colliding service prefixes: "
								+ prefix + " and " + collisionPrefix + ".");
			}
		}

		// add the prefix and the corresponding class to our service registry
		serviceList.add(prefix, serviceClass);
		// get annotations stating the expectation of detected critical events
		MelnevoServiceCriticalEvent criticalEventAnnotation = serviceClass
				.getAnnotation(MelnevoServiceCriticalEvent.class);

		// register every critical event in correct hierarchy
		if (criticalEventAnnotation != null) {
			// A single annotation short-circuits, so the repeated container annotation is only
			// consulted when the single one is absent.
			criticalEventServices.get(criticalEventAnnotation.method()).add(serviceClass,
					criticalEventAnnotation.message());
			return;
		}

		MelnevoServiceCriticalEvents criticalEventAnnotations = serviceClass
				.getAnnotation(MelnevoServiceCriticalEvents.class);

		if (criticalEventAnnotations == null) {
			return;
		}

		for (MelnevoServiceCriticalEvent annotation : criticalEventAnnotations
				.value()) {
			criticalEventServices.get(annotation.method()).add(serviceClass,
					annotation.message());
		}
	}

	/** Tries to find a global service by prefix of a given target string. */
	public Pair<String, Class<? extends ISolmeRioService>> findGlobalService(String target) {
		return findService(target, globalServices);
	}

	/** Tries to find a project service by prefix of a given target string. */
	public Pair<String, Class<? extends ISolmeRioService>> findProjectService(String target) {
		return findService(target, projectServices);
	}

	/** Tries to find a service by prefix of a given target string from a list. */
	private static Pair<String, Class<? extends ISolmeRioService>> findService(
			String target,
			PairList<String, Class<? extends ISolmeRioService>> serviceList) {

		for (int i = 0; i < serviceList.size(); i++) {
			// Returns the first registered prefix that starts the target; thanks to the collision
			// rule, at most one can match.
			if (target.startsWith(serviceList.getFirst(i))) {
				return new Pair<>(serviceList.getFirst(i),
						serviceList.getSecond(i));
			}
		}

		// Null means no service matches the target.
		return null;
	}

	/** Returns a list of all known global services. */
	public PairList<String, Class<? extends ISolmeRioService>> getGlobalServices() {
		// Returns a copy, so callers cannot change the registry.
		return new PairList<>(globalServices);
	}

	/** Returns a list of all known project services. */
	public PairList<String, Class<? extends ISolmeRioService>> getProjectServices() {
		return new PairList<>(projectServices);
	}

	/** Finds all SolmeRio services and registers them. */
	public void findAndRegisterServices() throws AssertionError {
		LOGGER.debug("Searching for services");
		registerIndexedServices(clazz -> true);
	}

	/**
	 * Finds the SolmeRio services among the classes of the given bundle and
	 * registers them. Services registered before (e.g. by
	 * {@link #findAndRegisterServices()}) are skipped.
	 */
	public void findAndRegisterServices(BundleInfo bundleInfo) throws AssertionError {
		LOGGER.debug("Searching for services of bundle " + bundleInfo);
		registerIndexedServices(clazz -> bundleInfo.containsClass(clazz.getName()));
	}

	/**
	 * Registers the classes of the class index annotated with
	 * {@link ASolmeRioService} that are accepted by the given filter.
	 */
	private void registerIndexedServices(Predicate<Class<?>> filter) throws AssertionError {
		Iterable<Class<?>> serviceClasses = ClassIndex
				.getAnnotated(ASolmeRioService.class);

		for (Class<?> clazz : serviceClasses) {
			if (!filter.test(clazz)) {
				continue;
			}
			// A class annotated but not implementing the interface fails an assertion instead of
			// being skipped.
			if (!ISolmeRioService.class.isAssignableFrom(clazz)) {
				CCSMAssert.fail(clazz.getName()
						+ " is annotated with ASolmeRioService, but does not implement ISolmeRioService!");
			}

			LOGGER.debug("Registering service: " + clazz);
			@SuppressWarnings("unchecked")
			Class<? extends ISolmeRioService> serviceClass = (Class<? extends ISolmeRioService>) clazz;
			registerService(serviceClass);
		}
	}

	/**
	 * Returns the registered Operations (services) and their critical and
	 * non-critical operations.
	 */
	public Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> getCriticalEventServices() {
		// Returns the live map, not a copy.
		return criticalEventServices;
	}

}
