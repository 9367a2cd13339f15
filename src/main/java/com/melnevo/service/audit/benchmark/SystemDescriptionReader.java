/*
 * Parses an XML system description into a SystemDescription, validating it against system.xsd,
 * which is loaded from beside SystemDescription. read parses the file and takes name, company,
 * language, version, date and domain from the root attributes. Through the inner TagProcessor it
 * then adds each tag child element as a name/value pair. Finally it adds each non-blank line of
 * the CQR params child as a parameter line. Parse and IO errors, an unknown language and a bad
 * date all reach callers as SolmeRioException.
 */
package com.melnevo.service.audit.benchmark;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;
import org.solmerio.lib.commons.xml.LowercaseResolver;
import org.solmerio.lib.commons.xml.XMLReader;
import org.xml.sax.SAXException;

/**
 * Reads a system description from an XML description file.
 */
public class SystemDescriptionReader extends
		XMLReader<ESystemDescriptionElement, ESystemDescriptionAttribute, SolmeRioException> {

	/** Schema file name. */
	private static final String SCHEMA_FILE_NAME = "system.xsd";

	/** The loaded description file. */
	private final File descriptionFile;

	/**
	 * Constructor.
	 *
	 * @param fileSystemDescription The description file.
	 */
	public SystemDescriptionReader(File fileSystemDescription) throws IOException {
		super(fileSystemDescription, new LowercaseResolver<ESystemDescriptionAttribute>(ESystemDescriptionAttribute.class));

		// getResource resolves the name relative to SystemDescription's package, so the schema
		// must lie in that package on the class path.
		setSchema(SystemDescription.class.getResource(SCHEMA_FILE_NAME));
		this.descriptionFile = fileSystemDescription;
	}

	/** Reads the description. */
	public SystemDescription read() throws SolmeRioException {
		try {
			parseFile();
		} catch (SAXException | IOException e) {
			// Parse and IO failures are wrapped, so callers only need to handle SolmeRioException.
			throw new SolmeRioException(e);
		}

		// These attribute reads depend on the document parsed just above, so they must come after
		// parseFile.
		String name = this.getStringAttribute(ESystemDescriptionAttribute.NAME);
		String company = this.getStringAttribute(ESystemDescriptionAttribute.COMPANY);
		ELanguage language = readSystemLanguage();
		String version = this.getStringAttribute(ESystemDescriptionAttribute.VERSION);
		Date date = readSystemDate();
		String domain = this.getStringAttribute(ESystemDescriptionAttribute.DOMAIN);

		SystemDescription sd = new SystemDescription(descriptionFile, name, company, language, version, date, domain);

		// A tag name that occurs twice keeps the value of the later element, because addTag puts
		// the pair into a HashMap.
		processChildElements(new TagProcessor(sd));
		readCqrLines(sd);

		return sd;
	}

	/** Reads the system language. */
	private ELanguage readSystemLanguage() throws SolmeRioException {
		// The null default makes an unmatched value return null. That null is then turned into an
		// exception that quotes the raw attribute text, matched ignoring case.
		ELanguage language = this.getEnumAttributeIgnoreCase(ESystemDescriptionAttribute.LANGUAGE, ELanguage.class,
				null);
		if (language == null) {
			throw new SolmeRioException("Unknown language: " + this.getStringAttribute(ESystemDescriptionAttribute.LANGUAGE));
		}
		return language;
	}

	/** Reads the system date. */
	private Date readSystemDate() throws SolmeRioException {
		String dateString = this.getStringAttribute(ESystemDescriptionAttribute.DATE);
		// The date attribute must follow the year-month-day pattern given here.
		return CommonUtils.parseDate(dateString, "yyyy-MM-dd");
	}

	/** Reads the CQR lines. */
	private void readCqrLines(SystemDescription sd) {
		// The child text is split into lines, each line is trimmed and blank lines are dropped;
		// for example "  a \n\n b " yields the two lines "a" and "b".
		for (String line : StringUtils
				.splitLinesAsList(this.getChildText(ESystemDescriptionElement.CQR_PARAMS))) {
			String s = line.trim();
			if (!s.isEmpty()) {
				sd.addCqrLine(s);
			}
		}
	}

	/** Processor for tag elements. */
	private class TagProcessor implements
			IXMLElementProcessor<ESystemDescriptionElement, SolmeRioException> {

		/** The system description. */
		private final SystemDescription systemDescription;

		/** Constructor. */
		private TagProcessor(SystemDescription sd) {
			this.systemDescription = sd;
		}

		/** {@inheritDoc} */
		@Override
		public ESystemDescriptionElement getTargetElement() {
			return ESystemDescriptionElement.TAG;
		}

		/** Adds the current tag to the system description. */
		public void process() {
			// The name and value come from the current tag element's attributes, which are read
			// through the outer reader because the processor has no parser state of its own.
			systemDescription.addTag(
					SystemDescriptionReader.this.getStringAttribute(ESystemDescriptionAttribute.NAME),
					SystemDescriptionReader.this.getStringAttribute(ESystemDescriptionAttribute.VALUE));
		}
	}
}
