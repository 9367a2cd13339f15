package eu.galriro.check.java.comment;

import java.util.List;

/** The Javadoc inline tags ({@code {@tag ...}}). */
public enum EJavaDocInlineTag implements IJavaDocTag {

	/** {@code {@link reference [label]}}. */
	LINK("@link", EJavaDocParameter.REFERENCE, EJavaDocParameter.OPTIONAL_DESCRIPTION),

	/** {@code {@linkplain reference [label]}}. */
	LINKPLAIN("@linkplain", EJavaDocParameter.REFERENCE, EJavaDocParameter.OPTIONAL_DESCRIPTION),

	/** {@code {@code text}}. */
	CODE("@code", EJavaDocParameter.OPTIONAL_DESCRIPTION),

	/** {@code {@literal text}}. */
	LITERAL("@literal", EJavaDocParameter.OPTIONAL_DESCRIPTION),

	/** {@code {@value [reference]}}. */
	VALUE("@value", EJavaDocParameter.OPTIONAL_REFERENCE),

	/** {@code {@inheritDoc}}. */
	INHERIT_DOC("@inheritDoc"),

	/** {@code {@docRoot}}. */
	DOC_ROOT("@docRoot");

	/** The name with {@code @}. */
	private final String name;

	/** The parameters. */
	private final List<EJavaDocParameter> parameters;

	/** Constructor. */
	EJavaDocInlineTag(String name, EJavaDocParameter... parameters) {
		this.name = name;
		this.parameters = List.of(parameters);
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public List<EJavaDocParameter> getParameters() {
		return parameters;
	}

	/** Returns the expected form, e.g. <code>{@link REFERENCE OPTIONAL_DESCRIPTION}</code>. */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("{").append(name);
		for (EJavaDocParameter parameter : parameters) {
			builder.append(' ').append(parameter.name());
		}
		return builder.append('}').toString();
	}
}
