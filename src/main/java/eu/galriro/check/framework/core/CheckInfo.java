package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.option.CheckOptionWrapper;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Describes a check class annotated with {@link Check}: its name, group,
 * languages, parameters, options and the phases it needs. Creates instances
 * of the check.
 */
public class CheckInfo {

	/** The category of checks whose annotation gives none. */
	public static final String DEFAULT_CATEGORY_NAME = "Code Anomalies";

	/** The check class. */
	private final Class<? extends CheckImplementationBase> checkClass;

	/** The annotation of the check class. */
	private final Check annotation;

	/** The options of the check by name, in declaration order. */
	private final Map<String, CheckOptionWrapper<?>> options = new LinkedHashMap<>();

	/**
	 * Constructor.
	 *
	 * @throws CheckException
	 *             if the class is no instantiable check annotated with
	 *             {@link Check}, or its options cannot be read.
	 */
	public CheckInfo(Class<?> checkClass) throws CheckException {
		if (!CheckImplementationBase.class.isAssignableFrom(checkClass)
				|| Modifier.isAbstract(checkClass.getModifiers())) {
			throw new CheckException(checkClass.getName() + " is no concrete subclass of "
					+ CheckImplementationBase.class.getSimpleName());
		}
		this.annotation = checkClass.getAnnotation(Check.class);
		if (annotation == null) {
			throw new CheckException(checkClass.getName() + " is not annotated with @" + Check.class.getSimpleName());
		}
		this.checkClass = checkClass.asSubclass(CheckImplementationBase.class);
		CheckImplementationBase prototype = createCheck();
		for (Class<?> type = checkClass; type != CheckImplementationBase.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.isAnnotationPresent(CheckOption.class)) {
					CheckOptionWrapper<?> option = new CheckOptionWrapper<>(field, prototype);
					options.put(option.getName(), option);
				}
			}
		}
	}

	/** Creates a new instance of the check. */
	public CheckImplementationBase createCheck() throws CheckException {
		try {
			return checkClass.getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException
				| NoSuchMethodException e) {
			throw new CheckException("Cannot instantiate check " + checkClass.getName(), e);
		}
	}

	/** Returns the identifier of the check, unique among all checks. */
	public String getIdentifier() {
		return CheckUtils.buildIdentifier(getCategoryName(), getGroupName(), getName());
	}

	/** Returns the name of the check. */
	public String getName() {
		return annotation.name();
	}

	/** Returns the description of the check. */
	public String getDescription() {
		return annotation.description();
	}

	/** Returns the name of the group of the check's findings. */
	public String getGroupName() {
		return annotation.groupName();
	}

	/** Returns the name of the category of the check's findings. */
	public String getCategoryName() {
		return annotation.categoryName();
	}

	/** Returns the languages the check supports. */
	public Set<ELanguage> getSupportedLanguages() {
		EnumSet<ELanguage> languages = EnumSet.noneOf(ELanguage.class);
		Collections.addAll(languages, annotation.languages());
		return Collections.unmodifiableSet(languages);
	}

	/** Returns the default enablement of the check's findings. */
	public EFindingEnablement getDefaultEnablement() {
		return annotation.defaultEnablement();
	}

	/** Returns the data the check needs besides the tokens. */
	public Set<ECheckParameter> getParameters() {
		EnumSet<ECheckParameter> parameters = EnumSet.noneOf(ECheckParameter.class);
		Collections.addAll(parameters, annotation.parameters());
		return Collections.unmodifiableSet(parameters);
	}

	/** Returns the global extraction phases whose results the check reads. */
	public List<Class<? extends IGlobalExtractionPhase<?, ?>>> getRequiredPhases() {
		return Collections.unmodifiableList(new ArrayList<>(List.of(annotation.phases())));
	}

	/** Returns the options of the check by name. */
	public Map<String, CheckOptionWrapper<?>> getOptions() {
		return Collections.unmodifiableMap(options);
	}

	/** Returns the fully qualified name of the check class. */
	public String getCheckClassName() {
		return checkClass.getName();
	}

	@Override
	public String toString() {
		return getIdentifier() + " (" + getCheckClassName() + ")";
	}
}
