package org.solmerio.engine.service;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.bundle.ClassesInBundleVisitor;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvents;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Registry for Melnevo SolmeRio services. Each service has a prefix, and the
 * service with the matching prefix is used to dispatch requests.
 */
public class ServiceRegistry {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Singleton instance */
	private static final ServiceRegistry INSTANCE = new ServiceRegistry();

	/** Registered global services. */
	private final PairList<String, Class<? extends ISolmeRioService>> globalServices = new PairList<>();

	/** Registered project services. */
	private final PairList<String, Class<? extends ISolmeRioService>> projectServices = new PairList<>();

	/**
	 * Holds all services that are called in critical situations, per HTTP
	 * method. The inner PairList holds the service class and the message.
	 */
	private final Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> criticalEventServices = new EnumMap<>(
			EHttpMethod.class) {
		private static final long serialVersionUID = 1L;

		{
			// Pre-filling one list per method lets insertService append without creating entries,
			// as long as critical events only use these four methods.
			put(EHttpMethod.GET, new PairList<>());
			put(EHttpMethod.PUT, new PairList<>());
			put(EHttpMethod.POST, new PairList<>());
			put(EHttpMethod.DELETE, new PairList<>());
		}
	};

	/** Private constructor to prevent various instances from existing */
	private ServiceRegistry() {
		// Singleton - do nothing
	}

	/** Returns the singleton instance */
	public static ServiceRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Register a global service type under a specific prefix.
	 *
	 * @Deprecated Do not use outside a test. Use findAndRegisterServices() to
	 *             collect all service classes in the bundle automatically.
	 */
	@Deprecated
	public void registerGlobalService(String prefix, Class<? extends ISolmeRioService> serviceClass) {
		insertService(prefix, serviceClass, globalServices, criticalEventServices);
	}

	/** Only use this in tests! Register a global service type under a specific prefix. */
	public void registerTestGlobalService(String prefix, Class<? extends ISolmeRioService> serviceClass) {
		insertService(prefix, serviceClass, globalServices, criticalEventServices);
	}

	/** Only use this in tests! Register a project service type under a specific prefix. */
	public void registerTestProjectService(String prefix, Class<? extends ISolmeRioService> serviceClass) {
		insertService(prefix, serviceClass, projectServices, criticalEventServices);
	}

	/** Registers the given service class for each scope of its annotation. */
	private void registerService(Class<? extends ISolmeRioService> serviceType) {
		ASolmeRioService serviceAnnotation = serviceType.getAnnotation(ASolmeRioService.class);
		CCSMAssert.isNotNull(serviceAnnotation, "Service class " + serviceType.getName()
				+ " does not implement the " + ASolmeRioService.class.getName() + " interface.");

		// A service with both scopes is inserted into both lists, and its critical events are then
		// recorded once per scope.
		for (ESolmeRioServiceScope scope : serviceAnnotation.scopes()) {
			switch (scope) {
			case PROJECT:
				insertService(serviceAnnotation.id(), serviceType, projectServices,
						criticalEventServices);
				break;
			case GLOBAL:
				insertService(serviceAnnotation.id(), serviceType, globalServices,
						criticalEventServices);
				break;
			default:
				CCSMAssert.fail("New unhandled service scope!");
			}
		}
	}

	/**
	 * Add a new service type under a specific prefix.
	 * <p>
	 * This method is synchronized since it modifies the shared service lists.
	 */
	private static synchronized void insertService(String path, Class<? extends ISolmeRioService> type,
			PairList<String, Class<? extends ISolmeRioService>> serviceList,
			Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> criticalEventServices) {
		for (int i = 0; i < serviceList.size(); i++) {
			String otherPath = serviceList.getFirst(i);
			// Prefixes must be prefix-free in both directions, because lookup takes the first
			// registered entry whose prefix starts the target. For example, "a" and "ab" would
			// make a request to "abc" ambiguous.
			if (path.startsWith(otherPath) || otherPath.startsWith(path)) {
				// If the service prefixes would be starting with the same prefix it
				// would be ambiguous which one to choose.
				CCSMAssert.fail("Services are misconfigured. Had colliding service prefixes: "
						+ path + " and " + otherPath + ". Ignoring service " + type.getSimpleName());
			}
		}
		// The service is added even after a collision when assertions do not abort, so findService
		// then returns whichever colliding entry was registered first.
		serviceList.add(path, type);

		AMelnevoServiceCriticalEvent annotation = type.getAnnotation(AMelnevoServiceCriticalEvent.class);
		if(annotation != null) {
			// A single critical-event annotation is handled on its own and returns early, so the
			// repeated-annotation container is only consulted when the single form is absent.
			criticalEventServices.get(annotation.method()).add(type, annotation.message());
			return;
		}

		AMelnevoServiceCriticalEvents criticalEvents = type.getAnnotation(AMelnevoServiceCriticalEvents.class);
		if (criticalEvents != null) {
			AMelnevoServiceCriticalEvent[] criticalEventArray = criticalEvents.value();
			for(AMelnevoServiceCriticalEvent event : criticalEventArray) {
				// get() never yields null for GET, PUT, POST and DELETE because the map is
				// pre-filled; any other method would yield null here and throw.
				criticalEventServices.get(event.method()).add(type, event.message());
			}
		}
	}

	/** Finds a global service for the given target path */
	public Pair<String, Class<? extends ISolmeRioService>> findGlobalService(String target) {
		return findService(target, globalServices);
	}

	/** Find a project service for the given target path */
	public Pair<String, Class<? extends ISolmeRioService>> findProjectService(String target) {
		return findService(target, projectServices);
	}

	/** Find the first service in the list with matching prefix */
	private static Pair<String, Class<? extends ISolmeRioService>> findService(String target,
			PairList<String, Class<? extends ISolmeRioService>> serviceList) {
		for (int i = 0; i < serviceList.size(); i++) {
			// Returns the first match in registration order, which is unambiguous only because
			// insertService rejects overlapping prefixes. A null return means no service matched.
			if (target.startsWith(serviceList.getFirst(i))) {
				return new Pair<>(serviceList.getFirst(i), serviceList.getSecond(i));
			}
		}
		return null;
	}

	/** @return the globalServices. */
	public PairList<String, Class<? extends ISolmeRioService>> getGlobalServices() {
		// Returns a copy so callers cannot change the registry, while the critical-event map below
		// is returned directly.
		return new PairList<>(globalServices);
	}

	/** @return the projectServices. */
	public PairList<String, Class<? extends ISolmeRioService>> getProjectServices() {
		return new PairList<>(projectServices);
	}

	/**
	 * Searches the given {@link BundleInfo} for {@link ISolmeRioService}
	 * instances and registers them.
	 *
	 * @throws AssertionError
	 *             if a service is misconfigured.
	 */
	public void findAndRegisterServices(BundleInfo bundleInfo) throws AssertionError {
		LOGGER.debug("Searching for services:" + bundleInfo.getClassesDirectory());
		// Classes need both the interface and the annotation; the unchecked cast in visitClass
		// relies on this filter.
		Predicate<Class<?>> serviceClassFilter = cls -> ISolmeRioService.class
				.isAssignableFrom(cls)
				&& cls.isAnnotationPresent(ASolmeRioService.class);
		ClassesInBundleVisitor visitor = new ClassesInBundleVisitor() {

			@Override
			@SuppressWarnings("unchecked")
			protected void visitClass(Class<?> serviceClass) {
				LOGGER.debug("Registering service: " + serviceClass);
				registerService((Class<? extends ISolmeRioService>) serviceClass);
			}

		};
		visitor.iterateThroughClasses(bundleInfo, serviceClassFilter);
	}

	/**
	 * A map from each HTTP method to a PairList of the critical service
	 * classes and their corresponding messages.
	 */
	public Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> getCriticalEventServices() {
		return criticalEventServices;
	}
}
