package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the {@link ITypeTracker} of a language. */
public final class TypeTrackerFactory {

	/** The languages with type tracking. */
	private static final Set<ELanguage> SUPPORTED = EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.C,
			ELanguage.CPP, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.OPEN_CL, ELanguage.JAVASCRIPT,
			ELanguage.GOSU, ELanguage.GROOVY, ELanguage.XTEND, ELanguage.ABAP);

	/** Not instantiable. */
	private TypeTrackerFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the language has type tracking. */
	public static boolean supportsLanguage(ELanguage language) {
		return SUPPORTED.contains(language);
	}

	/** Returns the type tracker of the language. */
	public static ITypeTracker createTypeTracker(ELanguage language) {
		ITypeInfoExtractor extractor = TypeInfoExtractorFactory.getTypeInfoExtractor(language, null);
		return (List<ShallowEntity> entities, ILogger logger) -> new ScopedTypeResolution(extractor, entities);
	}
}
