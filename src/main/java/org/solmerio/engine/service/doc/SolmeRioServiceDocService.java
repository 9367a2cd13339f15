/*
 * Builds one HTML page documenting every registered global and project service from the
 * annotations on their classes. addBody sorts both registry lists by service name, then writes a
 * fixed overview, a table of contents and one section per service. The table-of-contents links and
 * the section anchors both come from makeAnchor, built from the type label and the list index, so
 * both loops must walk the same sorted lists. Each section gathers description, method and
 * parameter doc annotations across the class hierarchy, including parameter docs pulled in from
 * another class, and writes them grouped by HTTP method.
 */
package org.solmerio.engine.service.doc;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.base.HtmlPageServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Service that provides documentation of the service interface for users,
 * aggregated from the different annotations.
 *
 */
@ASolmeRioService(id = "servicedoc.html", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Provides a readable documentation of the service interface.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a HTML page", description = "Returns a HTML page explaining all web services.")
public class SolmeRioServiceDocService extends HtmlPageServiceBase {

	/** The overview HTML */
	private static final String OVERVIEW_HTML = "<p>We differentiate between global services"
			+ " and project services. Global services can be called directly (i.e. their"
			+ " URL starts with the service name), while project services need a project"
			+ " parameter. For project services the URL is of the form <i>p/[project-id]/[service-name]</i>."
			+ "<br/>Many services take their main argument (e.g. a uniform path) directly attached to the main URL."
			+ " Some services also accept additional parameters that are passed using the HTTP convention:"
			+ " Parameters are separated by a '?' from the main URL and separated by '&amp;'.</p>"
			+ "<p>For more details, please check the Melnevo User Guide.</p>";

	/** {@inheritDoc} */
	@Override
	protected String getTitle(HttpQuery query) {
		return "Service Interface Documentation";
	}

	/** {@inheritDoc} */
	@Override
	protected void addHead(HttpQuery query, HTMLWriter writer)
			throws ServiceException {
		super.addHead(query, writer);
		insertSolmeRioDocStyles(writer);
	}

	/** {@inheritDoc} */
	@Override
	protected void addBody(HttpQuery query, HTMLWriter writer) {
		// The lists are sorted by service name before any output; writeServiceToc and
		// writeServices depend on that shared order so that index i names the same service in
		// both.
		PairList<String, Class<? extends ISolmeRioService>> globalServices = ServiceRegistry
				.getInstance().getGlobalServices();
		CollectionUtils.sortByFirst(globalServices);

		PairList<String, Class<? extends ISolmeRioService>> projectServices = ServiceRegistry
				.getInstance().getProjectServices();
		CollectionUtils.sortByFirst(projectServices);

		writer.addClosedTextElement(EHTMLElement.H1, "Overview");
		// The string is inserted without escaping, which is why the ampersand inside it is already
		// written as &amp;.
		writer.addRawString(OVERVIEW_HTML);

		writer.addClosedTextElement(EHTMLElement.H1, "Contents");
		// Global and project services use different labels, so anchors such as Global0 and
		// Project0 do not collide.
		writeServiceToc(writer, globalServices, "Global");
		writeServiceToc(writer, projectServices, "Project");

		writeServices(writer, globalServices, "Global");
		writeServices(writer, projectServices, "Project");
	}

	/** Writes the ToC for the given services. */
	private static void writeServiceToc(HTMLWriter writer,
			PairList<String, Class<? extends ISolmeRioService>> services,
			String serviceType) {
		writer.addClosedTextElement(EHTMLElement.P, serviceType + " Services");

		writer.openElement(EHTMLElement.UL);
		for (int i = 0; i < services.size(); i++) {
			writer.openElement(EHTMLElement.LI);
			writer.addClosedTextElement(
					EHTMLElement.A,
					"Service: " + services.getFirst(i),
					EHTMLAttribute.HREF,
					"#" + makeAnchor(serviceType, i));
			writer.addText(" (" + getServiceType(services.getSecond(i)) + ")");
			writer.closeElement(EHTMLElement.LI);
		}
		writer.closeElement(EHTMLElement.UL);
	}

	/** Returns the type of the given service class. */
	private static String getServiceType(
			Class<? extends ISolmeRioService> serviceClass) {
		// The first class in reversed hierarchy order that carries either annotation decides the
		// type.
		List<Class<?>> hierarchy = ReflectionUtils.getBaseHierarchy(serviceClass);

		for (Class<?> clazz : CollectionUtils.reverse(hierarchy)) {
			ASolmeRioService serviceAnnotation = clazz
					.getAnnotation(ASolmeRioService.class);
			// An ASolmeRioService annotation always supplies a type, defaulting to CORE, so a class
			// carrying it ends the search even if it also has ASolmeRioServiceType.
			if (serviceAnnotation != null) {
				return serviceAnnotation.type().getDocumentationName();
			}
			ASolmeRioServiceType serviceTypeAnnotation = clazz
					.getAnnotation(ASolmeRioServiceType.class);
			if (serviceTypeAnnotation != null) {
				return serviceTypeAnnotation.value().getDocumentationName();
			}
		}

		// Returned when no class in the hierarchy carries either annotation.
		return "unknown";
	}

	/** Creates an anchor for a service. */
	private static String makeAnchor(String serviceType, int index) {
		// For example, type label Project and index 3 give the anchor Project3.
		return serviceType + index;
	}

	/** Writes the actual service docs. */
	private static void writeServices(
			HTMLWriter writer,
			PairList<String, Class<? extends ISolmeRioService>> services,
			String serviceType) {
		for (int i = 0; i < services.size(); i++) {
			writer.openElement(EHTMLElement.H1);
			// This empty named anchor is the target of the table-of-contents link built from the
			// same label and index.
			writer.addClosedTextElement(EHTMLElement.A, "",
					EHTMLAttribute.NAME, makeAnchor(serviceType, i));
			writer.addText("Service: " + services.getFirst(i));
			writer.closeElement(EHTMLElement.H1);
			writeService(writer, services.getSecond(i));
		}
	}

	/** Writes documentation for an service. */
	private static void writeService(HTMLWriter writer,
			Class<? extends ISolmeRioService> serviceClass) {
		writeParagraph(writer, "Implementing class: ", serviceClass.getName());
		writeParagraph(writer, "Type: ", getServiceType(serviceClass));

		List<ASolmeRioServiceDoc> mainDocumentation = new ArrayList<ASolmeRioServiceDoc>();
		List<ASolmeRioServiceMethodDoc> methodDocumentation = new ArrayList<ASolmeRioServiceMethodDoc>();
		List<ASolmeRioServiceParameterDoc> parameterDocumentation = new ArrayList<ASolmeRioServiceParameterDoc>();

		// collect the annotations along the class hierarchy
		List<Class<?>> hierarchy = ReflectionUtils.getBaseHierarchy(serviceClass);
		// Annotations come from every class in the hierarchy, so docs declared on base classes
		// appear next to the service's own. Repeated method or parameter docs show up in
		// getDeclaredAnnotations only through their container annotation, so the containers are
		// unpacked here.
		for (Class<?> clazz : CollectionUtils.reverse(hierarchy)) {
			for (Annotation annotation : clazz.getDeclaredAnnotations()) {
				if (annotation instanceof ASolmeRioServiceDoc) {
					mainDocumentation.add((ASolmeRioServiceDoc) annotation);
				} else if (annotation instanceof ASolmeRioServiceMethodDoc) {
					methodDocumentation.add((ASolmeRioServiceMethodDoc) annotation);
				} else if (annotation instanceof ASolmeRioServiceMethodDocs) {
					methodDocumentation.addAll(Arrays
							.asList(((ASolmeRioServiceMethodDocs) annotation)
									.value()));
				} else if (annotation instanceof ASolmeRioServiceParameterDoc) {
					parameterDocumentation
							.add((ASolmeRioServiceParameterDoc) annotation);
				} else if (annotation instanceof ASolmeRioServiceParameterDocs) {
					parameterDocumentation
							.addAll(Arrays
									.asList(((ASolmeRioServiceParameterDocs) annotation)
											.value()));
				} else if (annotation instanceof AIncludeSolmeRioServiceParameterDocs) {
					// Included parameter docs are appended at this point, interleaved with the
					// service's own parameter docs.
					addParameterDocs(
							parameterDocumentation,
							((AIncludeSolmeRioServiceParameterDocs) annotation)
									.classWithParameters());
				}
			}
		}

		writeDocumentation(writer, mainDocumentation, methodDocumentation,
				parameterDocumentation);
	}

	/** Adds the parameter documentation from a different class. */
	private static void addParameterDocs(
			List<ASolmeRioServiceParameterDoc> parameterDocumentation,
			Class<?> annotatedClass) {
		// Only parameter docs are taken from the referenced class and its hierarchy; include
		// annotations found there are not followed, so includes do not chain.
		List<Class<?>> hierarchy = ReflectionUtils.getBaseHierarchy(annotatedClass);
		for (Class<?> clazz : CollectionUtils.reverse(hierarchy)) {
			for (Annotation annotation : clazz.getDeclaredAnnotations()) {
				if (annotation instanceof ASolmeRioServiceParameterDoc) {
					parameterDocumentation
							.add((ASolmeRioServiceParameterDoc) annotation);
				} else if (annotation instanceof ASolmeRioServiceParameterDocs) {
					parameterDocumentation
							.addAll(Arrays
									.asList(((ASolmeRioServiceParameterDocs) annotation)
											.value()));
				}
			}
		}
	}

	/**
	 * Writes documentation for the services. The annotation can be provided by
	 * the class itself or any of its super classes. Therefore, we first collect
	 * all annotations, before writing the actual documentation.
	 */
	private static void writeDocumentation(HTMLWriter writer,
			List<ASolmeRioServiceDoc> mainDocumentation,
			List<ASolmeRioServiceMethodDoc> methodDocumentation,
			List<ASolmeRioServiceParameterDoc> parameterDocumentation) {
		// One paragraph is written for each description annotation found anywhere in the
		// hierarchy.
		for (ASolmeRioServiceDoc documentation : mainDocumentation) {
			writer.addClosedTextElement(EHTMLElement.P,
					documentation.description());
		}

		// Iterating over the enum constants orders method sections by EHttpMethod declaration
		// order, not by annotation order.
		for (EHttpMethod method : EHttpMethod.values()) {
			writeMethodDocumentation(writer, method, methodDocumentation,
					parameterDocumentation);
		}
	}

	/** Writes documentation for a single method. */
	private static void writeMethodDocumentation(HTMLWriter writer,
			EHttpMethod method,
			List<ASolmeRioServiceMethodDoc> methodDocumentation,
			List<ASolmeRioServiceParameterDoc> parameterDocumentation) {
		List<ASolmeRioServiceMethodDoc> filtered = filterMethodDocumentation(
				methodDocumentation, method);
		// A method with no method doc is skipped entirely, even if some parameter doc names it.
		if (filtered.isEmpty()) {
			return;
		}

		writer.addClosedTextElement(EHTMLElement.H2, "Method " + method.name());

		for (ASolmeRioServiceMethodDoc documentation : filtered) {
			writer.addClosedTextElement(EHTMLElement.P,
					documentation.description());
			writeParagraph(writer, "Return value: ",
					documentation.returnValue());
		}

		// Parameters are listed after all descriptions and return values for this method.
		for (ASolmeRioServiceParameterDoc documentation : filterParameterDocumentation(
				parameterDocumentation, method)) {
			String type = "Optional";
			if (documentation.required()) {
				type = "Required";
			}
			writeParagraph(writer, type + " parameter "
					+ documentation.name() + ": ", documentation.description());
		}
	}

	/** Writes a single paragraph with a bold prefix. */
	private static void writeParagraph(HTMLWriter writer, String heading,
			String content) {
		writer.openElement(EHTMLElement.P);
		writer.addClosedTextElement(EHTMLElement.STRONG, heading);
		// The heading is written in bold and the content follows as plain text in the same
		// paragraph.
		writer.addText(content);
		writer.closeElement(EHTMLElement.P);
	}

	/** Filters method documentation for the given method. */
	private static List<ASolmeRioServiceMethodDoc> filterMethodDocumentation(
			List<ASolmeRioServiceMethodDoc> methodDocumentation,
			EHttpMethod method) {
		List<ASolmeRioServiceMethodDoc> result = new ArrayList<ASolmeRioServiceMethodDoc>();
		for (ASolmeRioServiceMethodDoc documentation : methodDocumentation) {
			// Enum constants can be compared by identity because each constant exists once.
			if (documentation.method() == method) {
				result.add(documentation);
			}
		}
		return result;
	}

	/** Filters parameter documentation for the given method. */
	private static List<ASolmeRioServiceParameterDoc> filterParameterDocumentation(
			List<ASolmeRioServiceParameterDoc> parameterDocumentation,
			EHttpMethod method) {
		List<ASolmeRioServiceParameterDoc> result = new ArrayList<ASolmeRioServiceParameterDoc>();
		for (ASolmeRioServiceParameterDoc documentation : parameterDocumentation) {
			EHttpMethod[] methods = documentation.methods();
			// An empty methods array means the parameter applies to every method. Such a parameter
			// is repeated under each method that has a method doc; for example, with GET and POST
			// documented it appears twice.
			if (methods.length == 0
					|| Arrays.asList(methods).contains(method)) {
				result.add(documentation);
			}
		}
		return result;
	}
}
