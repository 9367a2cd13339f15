package org.solmerio.engine.service.shared;

import com.fasterxml.jackson.databind.JavaType;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.naming.NameCoder;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Utility providing shared functionality for reading and writing XML files using
 * Xstream.
 */
public class XmlSerializationUtils {

    /** Packages that should be allowed by XStream security settings. */
    private static final String[] WHITELISTED_PACKAGES = { "com.melnevo.**", "org.solmerio.**" };

    /** Classes that should be allowed by XStream security settings. */
    private static final String[] WHITELISTED_CLASSES = { "java.util.Collections$ReverseComparator" };

    /** Pattern that matches character escapes that are invalid in XML. */
    private static final Pattern INVALID_CHARACTER_ESCAPE_PATTERN = Pattern
            .compile("&#x(0?[0-8bcef]|1[0-9a-f]|d[89a-f]..|fff[ef]);", Pattern.CASE_INSENSITIVE);

    /**
     * Serializes the given object as XML. The attributes names passed as cdata
     * attributes will be interpreted as CDATA sections instead: This loses
     * their class information and causes the resulting deserialized counterpart
     * to just contain the string again. The attribute names must match the XML
     * attribute names, using which they are serialized as elements. Xstream
     * annotations are taken into account otherwise.
     */
    public static String serializeToXML(Object object, String... cdataAttributes) {
        // A new instance is created per call, so the cdata names never carry over between calls.
        CDataAwareXStream xstream = new CDataAwareXStream();
        return xstream.toXML(object, cdataAttributes);
    }

    /**
     * Deserializes an object from the given XML and returns it. Throws an
     * exception if an unrecoverable error during deserialization occurs.
     *
     * @param expectedClass
     *            the class that deserialized XML is expected to represent. If
     *            the deserialized object is null, this is ignored. Otherwise
     *            the method will decide based on whether the top-level object
     *            is an instance of this class.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserializeFromXML(String xml, Class<T> expectedClass) throws IOException {
        XStream xstream = new CDataAwareXStream();
        // Annotations of the expected class are registered before parsing, so its aliases are
        // known for the root element. Other classes are detected as they are met.
        xstream.processAnnotations(expectedClass);
        xstream.autodetectAnnotations(true);
        // Character references that XML 1.0 forbids (most control characters, surrogates,
        // FFFE/FFFF) would make parsing fail, so they become "?". For example, "&#x1;" is read as
        // "?".
        xml = INVALID_CHARACTER_ESCAPE_PATTERN.matcher(xml).replaceAll("?");

        try {
            Object result = xstream.fromXML(xml);
            // A null result skips the type check and is returned as null.
            if (result != null && !expectedClass.isInstance(result)) {
                throw new IOException("Invalid class returned during deserialization. Expected " + expectedClass
                        + " but was " + result.getClass());
            }

            return (T) result;
        } catch (XStreamException e) {
            // Callers only need to handle IOException.
            throw new IOException(e);
        }
    }

    /**
     * Deserializes an object of the given type from the given XML. The XML names the classes
     * itself, so only the raw class of the type is checked, as in
     * {@link #deserializeFromXML(String, Class)}.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserializeFromXML(String xml, JavaType expectedType) throws IOException {
        return (T) deserializeFromXML(xml, expectedType.getRawClass());
    }

    /**
     * XStream that works with {@link CDataAwarePrettyPrintWriter}. The cdata
     * attribute names are only known at runtime and are shared with the
     * writer.
     */
    private static class CDataAwareXStream extends XStream {

        private final Set<String> cdataAttributes;

        public CDataAwareXStream() {
            // The same set instance is shared with the driver and every writer it creates, so
            // names added in toXML reach the writer.
            this(new HashSet<>());
        }

        private CDataAwareXStream(Set<String> cdataAttributes) {
            super(new CDataAwareDomDriver(cdataAttributes));
            this.cdataAttributes = cdataAttributes;
            // Objects reached more than once are written in full each time instead of as
            // references.
            setMode(XStream.NO_REFERENCES);
            autodetectAnnotations(true);
            // Default security is set up first, then the listed packages and classes are allowed
            // on top of it for deserialization.
            XStream.setupDefaultSecurity(this);
            allowTypesByWildcard(WHITELISTED_PACKAGES);
            allowTypes(WHITELISTED_CLASSES);
        }

        /**
         * Serializes the given object as XML. See
         * {@link XmlSerializationUtils#serializeToXML(Object, String...)}.
         */
        public String toXML(Object object, String[] cdataAttributes) {
            try {
                // The names apply only during this call. The finally block empties the set even if
                // serialization throws.
                this.cdataAttributes.addAll(Arrays.asList(cdataAttributes));
                return toXML(object);
            } finally {
                this.cdataAttributes.clear();
            }
        }

    }

    /** DomDriver that works with {@link CDataAwarePrettyPrintWriter} */
    private static class CDataAwareDomDriver extends DomDriver {

        private final Set<String> cdataAttributes;

        public CDataAwareDomDriver(Set<String> cdataAttributes) {
            this.cdataAttributes = cdataAttributes;
        }

        @Override
        public HierarchicalStreamWriter createWriter(Writer out) {
            // Each writer receives the shared set reference, not a snapshot.
            return new CDataAwarePrettyPrintWriter(out, getNameCoder(), cdataAttributes);
        }
    }

    /**
     * PrettyPrintWriter which writes the text of the given cdata attributes as
     * CDATA sections.
     */
    private static class CDataAwarePrettyPrintWriter extends PrettyPrintWriter {

        private boolean nextIsCData = false;

        private final Set<String> cdataAttributes;

        public CDataAwarePrettyPrintWriter(Writer out, NameCoder nameCoder, Set<String> cdataAttributes) {
            super(out, nameCoder);
            this.cdataAttributes = cdataAttributes;
        }

        @Override
        public void startNode(String name, Class clazz) {
            super.startNode(name, clazz);
            // Decided anew at each element start, so a nested child resets the flag for its own
            // text.
            nextIsCData = cdataAttributes.contains(name);
        }

        @Override
        protected void writeText(QuickWriter writer, String text) {
            if (nextIsCData) {
                writer.write("<![CDATA[");
                // a contained CDATA end marker is split across two sections
                writer.write(text.replace("]]>", "]]]]><![CDATA[>"));
                writer.write("]]>");
            } else {
                // Other element text keeps the normal XML escaping.
                super.writeText(writer, text);
            }
        }
    }
}
