package com.melnevo.index.report.findbugs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.util.ConQATXMLReader;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;

/**
 * Processor for the FindBugs xml report. It contains most of the tricky logic for interpreting the specific FindBugs
 * report to resolve the message to a finding.
 */
public abstract class FindBugsReportConsumerBase extends
		ConQATXMLReader<EBugCollectionElements, EBugCollectionAttributes, SolmeRioException> {

	/** Logger for warnings during processing. */
	private final ILogger logger;

	/** Did we have a successful finding this time? */
	private boolean findingCreated = false;

	/** Constructor. */
	protected FindBugsReportConsumerBase(String reportContent, ILogger logger) {
		super(reportContent, EBugCollectionAttributes.class);
		this.logger = logger;
	}

	/** Parses the report and creates findings for all bug instances. */
	public void load() throws SolmeRioException {
		// The report must be parsed before child elements can be walked.
		parseAndWrapExceptions();
		processChildElements(new BugInstanceProcessor());
	}

	/** Processor for BugInstance elements. */
	private final class BugInstanceProcessor implements
			IXMLElementProcessor<EBugCollectionElements, SolmeRioException> {

		/** {@inheritDoc} */
		@Override
		public EBugCollectionElements getTargetElement() {
			return EBugCollectionElements.BugInstance;
		}

		/** {@inheritDoc} */
		@Override
		public void process() throws SolmeRioException {
			// Class and member names are collected here, but only the class processor's source
			// path is used afterwards.
			String type = getStringAttribute(EBugCollectionAttributes.type);
			Set<String> classNames = new HashSet<>();
			List<String> methodAndFieldNames = new ArrayList<>();
			// Null rule and message make this processor only record class name and source path,
			// not create findings.
			ClassProcessor cp = new ClassProcessor(null, null);
			extractLocationInformation(cp, classNames, methodAndFieldNames);

			// Reset per bug instance, because the processors below share this flag to stop at the
			// first successful location.
			findingCreated = false;
			createFinding(type, FindbugsMessageManager.getInstance().getShortDescription(type), cp.sourcePath);
			if (!findingCreated) {
				logger.warn("Could not create finding as no locations were found (see messages above)");
			}
		}

		/**
		 * Extracts all information from the xml file and stores the data in the Variables given as parameter
		 */
		private void extractLocationInformation(ClassProcessor cp, Set<String> classNames,
				List<String> methodAndFieldNames) throws SolmeRioException {
			processChildElements(cp);
			classNames.add(cp.className);
			processChildElements(new MethodAndFieldProcessor(EBugCollectionElements.Method, classNames,
					methodAndFieldNames, null, null));
			processChildElements(new MethodAndFieldProcessor(EBugCollectionElements.Field, classNames,
					methodAndFieldNames, null, null));
		}
	}

	/** Creates the most specific finding possible. */
	private void createFinding(String findbugsRule, String message, String sourcePath) throws SolmeRioException {
		// Tries locations from most to least specific: top-level source lines, then fields,
		// methods, classes and finally the whole file.
		processChildElements(new SourceLineProcessor(findbugsRule, message));
		if (!findingCreated) {
			processChildElements(new MethodAndFieldProcessor(EBugCollectionElements.Field, null, null, findbugsRule,
					message));
		}

		if (!findingCreated) {
			processChildElements(new MethodAndFieldProcessor(EBugCollectionElements.Method, null, null, findbugsRule,
					message));
		}

		if (!findingCreated) {
			processChildElements(new ClassProcessor(findbugsRule, message));
		}

		if (!findingCreated) {
			logger.warn("No specific locations found for '" + sourcePath + "'. Adding plain file location.");
			createFileFinding(findbugsRule, message, sourcePath);
		}
	}

	/** Creates a line region finding and returns whether a finding was created. */
	protected abstract boolean createRegionFinding(String sourcePath, String ruleName, String message,
			Integer startLine, Integer endLine) throws SolmeRioException;

	/** Creates a finding with only a file-level location. Called if no specific location could be determined. */
	protected abstract void createFileFinding(String findbugsRule, String message, String sourcePath)
			throws SolmeRioException;

	/**
	 * Processes the class elements.
	 */
	private final class ClassProcessor implements IXMLElementProcessor<EBugCollectionElements, SolmeRioException> {

		/** fully qualified name of the class */
		private String className;

		/** source path of the relevant class */
		private String sourcePath;

		/** Optional FindBugs rule name */
		private final String findbugsRule;

		/** Optional issue message */
		private final String message;

		/**
		 * Constructor.
		 *
		 * @param findbugsRule
		 *            optional FindBugs rule name
		 * @param message
		 *            optional issue message
		 */
		public ClassProcessor(String findbugsRule, String message) {
			this.findbugsRule = findbugsRule;
			this.message = message;
		}

		/** {@inheritDoc} */
		@Override
		public EBugCollectionElements getTargetElement() {
			return EBugCollectionElements.Class;
		}

		/** {@inheritDoc} */
		@Override
		public void process() throws SolmeRioException {
			// Only the primary class, which carries no role attribute, supplies the class name and
			// source path.
			if (StringUtils.isEmpty(getStringAttribute(EBugCollectionAttributes.role))) { // role must not be set
				className = getStringAttribute(EBugCollectionAttributes.classname);
				SourceLineProcessor slp = new SourceLineProcessor(findbugsRule, message);
				processChildElements(slp);
				// The first class with a source path wins; later classes of the same bug do not
				// overwrite it.
				if (sourcePath == null) {
					sourcePath = slp.sourcePath;
				}
			}
		}

	}

	/** Processes Method and Field XMLElements. */
	private final class MethodAndFieldProcessor implements
			IXMLElementProcessor<EBugCollectionElements, SolmeRioException> {

		/** The element processed by this processor */
		private final EBugCollectionElements targetElement;

		/** Set of class names */
		private final Set<String> classNames;

		/** List of method and field names */
		private final List<String> methodAndFieldNames;

		/** Optional FindBugs rule name */
		private final String findbugsRule;

		/** Optional issue message */
		private final String message;

		/**
		 * Constructor.
		 *
		 * @param findbugsRule
		 *            optional FindBugs rule name
		 * @param message
		 *            optional issue message
		 */
		public MethodAndFieldProcessor(EBugCollectionElements targetElement, Set<String> classNames,
				List<String> methodAndFieldNames, String findbugsRule, String message) {
			this.targetElement = targetElement;
			this.classNames = classNames;
			this.methodAndFieldNames = methodAndFieldNames;
			this.findbugsRule = findbugsRule;
			this.message = message;
		}

		/** {@inheritDoc} */
		@Override
		public EBugCollectionElements getTargetElement() {
			return targetElement;
		}

		/** {@inheritDoc} */
		@Override
		public void process() throws SolmeRioException {
			// The class name is recorded for every method or field, even ones carrying a role,
			// while names and findings come only from role-less elements.
			if (classNames != null) {
				classNames.add(getStringAttribute(EBugCollectionAttributes.classname));
			}
			if (StringUtils.isEmpty(getStringAttribute(EBugCollectionAttributes.role))) { // role must not be set
				if (methodAndFieldNames != null) {
					methodAndFieldNames.add(getStringAttribute(EBugCollectionAttributes.name));
				}

				// A null rule means this pass only gathers names; only the passes from
				// createFinding create findings.
				if (findbugsRule != null) {
					processChildElements(new SourceLineProcessor(findbugsRule, message));
				}
			}
		}
	}

	/** Processes all SourceLine elements in a FindBugs Report. */
	private final class SourceLineProcessor implements
			IXMLElementProcessor<EBugCollectionElements, SolmeRioException> {

		/** the source path for the source line */
		private String sourcePath;

		/** Optional FindBugs rule name */
		private final String findbugsRule;

		/** Optional issue messages */
		private final String message;

		/**
		 * Constructor.
		 *
		 * @param findbugsRule
		 *            optional FindBugs rule name
		 * @param message
		 *            optional issue message
		 */
		public SourceLineProcessor(String findbugsRule, String message) {
			this.findbugsRule = findbugsRule;
			this.message = message;
		}

		/** {@inheritDoc} */
		@Override
		public EBugCollectionElements getTargetElement() {
			return EBugCollectionElements.SourceLine;
		}

		/** {@inheritDoc} */
		@Override
		public void process() throws SolmeRioException {
			// The source path is updated before the early return so that name-gathering passes can
			// still read it afterwards.
			sourcePath = getStringAttribute(EBugCollectionAttributes.sourcepath);

			// Once a finding exists for this bug instance, further source lines are ignored so
			// that only one finding is created.
			if (findbugsRule == null || findingCreated) {
				return;
			}

			Integer startLine = obtainLineNumber(EBugCollectionAttributes.start);
			Integer endLine = obtainLineNumber(EBugCollectionAttributes.end);

			// Source lines missing either bound, or with an unparsable one, produce no region
			// finding and let the next fallback try.
			if (startLine != null && endLine != null) {
				// A reversed range is collapsed to its start line; for example, start 10 and end 7
				// give the region 10 to 10.
				endLine = Math.max(startLine, endLine);
				findingCreated = createRegionFinding(sourcePath, findbugsRule, message, startLine, endLine);
			}
		}

		/** Obtain line number from attribute and warn if wrong. */
		private Integer obtainLineNumber(EBugCollectionAttributes attribute) {
			String lineAsString = getStringAttribute(attribute);
			if (StringUtils.isEmpty(lineAsString)) {
				return null;
			}

			try {
				return Integer.parseInt(lineAsString);
			} catch (NumberFormatException ex) {
				// A malformed number is only logged; the null result makes the caller skip this
				// source line.
				logger.warn("Invalid line number information for " + sourcePath + ": '" + lineAsString + "'");
				return null;
			}
		}
	}

}
