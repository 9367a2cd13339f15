/*
 * Renders the HTML shell for pages whose content is drawn by a compiled JavaScript bundle. process
 * buffers the whole document in a string: a standard header, then a head from addHead with meta
 * tags, font preloads, the stylesheet, shared libraries, the page's own script and icons, then a
 * body with a noscript notice followed by whatever the subclass writes in addBody. The page script
 * is located through getJavaScriptCompilation, which pairs the subclass's resource name with its
 * entry point. The info field is set only in init, so subclasses that read it depend on init
 * having run before process.
 */
package com.melnevo.ui.base;

import com.melnevo.jsbuild.module.FileBasedJavaScriptModuleBase;
import com.melnevo.jsbuild.module.JavaScriptCompilation;
import com.melnevo.ui.BundleContext;
import com.melnevo.ui.build.EJavaScriptLibrary;
import com.melnevo.ui.resources.FontService;
import com.melnevo.ui.resources.MelnevoCssService;
import com.melnevo.ui.service.JavaScriptLibraryService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.css.CSSMananger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Base class for html pages that should display JavaScript
 */
public abstract class MelnevoPageWithJavascriptBase extends FileBasedJavaScriptModuleBase
        implements ISolmeRioService {
    /**
     * Name of the default closure start function. Can be used to override naming
     * conventions.
     */
    protected static final String DEFAULT_START_FUNCTION = ".start";

    /** Service info. */
    protected ISolmeRioServiceInfo info;

    /**
     * A new compilation is built on each call from the two subclass hooks below. The Optional is
     * never empty, which is why addHead calls get() without a check.
     */
    @Override
    public Optional<JavaScriptCompilation> getJavaScriptCompilation() {
        return Optional.of(new JavaScriptCompilation(getResourceName(),
                getJavaScriptEntryPoint(), new String[0]));
    }

    /** Return the JavaScript method that renders this page. */
    protected abstract String getJavaScriptEntryPoint();

    /** The name under which the compiled JS resource will be available. */
    protected abstract String getResourceName();

    @Override
    protected void createJavaScriptFiles() throws SolmeRioException {
        super.createJavaScriptFiles();
    }

    @Override
    public void init(ISolmeRioServiceInfo info) {
        // Kept for subclasses, which read the user, permissions and global storage from it while
        // building the body.
        this.info = info;
    }

    /**
     * Add code to the head of the page. Default behavior is to add meta data,
     * fonts, styles, JS libraries, the page script and icons.
     */
    protected void addHead(HTMLWriter writer) throws InternalServiceException {
        // Declares UTF-8 XHTML so the browser decodes the generated markup correctly.
        writer.addClosedElement(EHTMLElement.META, EHTMLAttribute.HTTP_EQUIV, "content-type",
                EHTMLAttribute.CONTENT, "application/xhtml+xml; charset=UTF-8");

        // Pins the layout to the device width and disables user zooming on touch devices.
        writer.addClosedElement(EHTMLElement.META, EHTMLAttribute.NAME, "viewport",
                EHTMLAttribute.CONTENT, "width=device-width, user-scalable=no");

        writer.addClosedTextElement(EHTMLElement.TITLE, "Melnevo");

        addFontLinks(writer);

        // The stylesheet file name is the "melnevo_" prefix plus the name reported by
        // MelnevoCssService.
        writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "stylesheet", EHTMLAttribute.TYPE,
                "text/css", EHTMLAttribute.HREF, "melnevo_" + MelnevoCssService.getFileName());

        writer.addRawNewLine();
        // Library scripts are written before the page script, so they have loaded by the time the
        // page code runs.
        addJavaScriptLibraries(writer);
        try {
            // The compilation's script name is resolved to a resource path by the bundle's
            // JavaScript manager. The tag then points below javascripts/.
            String scriptName = getJavaScriptCompilation().get().getScriptName();
            String scriptFileName = BundleContext.getInstance().getJavaScriptManager()
                    .getMelnevoResourcePath(scriptName);
            writer.addExternalJavaScript("javascripts/" + scriptFileName);
        } catch (SolmeRioException e) {
            // A failed lookup makes process fail as an internal error instead of sending a page
            // without its script.
            throw new InternalServiceException(e);
        }

        // Favicons and pinned tab icon.
        writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "shortcut icon", EHTMLAttribute.HREF,
                "favicon.ico", EHTMLAttribute.TYPE, EMimeType.ICON.getType());
        // The same favicon is declared under both the "shortcut icon" and the "icon" rel values.
        writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "icon", EHTMLAttribute.HREF,
                "favicon.ico", EHTMLAttribute.TYPE, EMimeType.ICON.getType());
        // The pinned-tab icon is an SVG drawn with a fixed mask colour.
        writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "mask-icon", EHTMLAttribute.HREF,
                "safari_pinned_tab_icon.svg", EHTMLAttribute.TYPE, EMimeType.SVG.getType(),
                EHTMLAttribute.COLOR, "#FD7B34");
    }

    /**
     * Preloads the main fonts to prevent a delayed loading.
     */
    private static void addFontLinks(HTMLWriter writer) {
        // Adds one preload link per entry of FontService's main fonts: the key is the font path
        // and the value supplies the MIME type.
        for (Map.Entry<String, EMimeType> fontPathAndType : FontService.getMainFonts().entrySet()) {
            // Font preloads must be fetched in CORS mode. Without crossorigin, the browser does
            // not reuse the preloaded font and fetches it again.
            writer.addClosedElement(EHTMLElement.LINK,
                    EHTMLAttribute.REL, "preload",
                    EHTMLAttribute.HREF, fontPathAndType.getKey(),
                    EHTMLAttribute.AS, "font",
                    EHTMLAttribute.TYPE, fontPathAndType.getValue().getType(),
                    EHTMLAttribute.CROSSORIGIN, "anonymous");
        }
    }

    /** Generates the actual response. */
    @Override
    public HttpResult process(HttpQuery query)
            throws StorageException, ServiceNotFoundException, InternalServiceException {
        // The page is built entirely in memory and returned as one string.
        StringWriter stringWriter = new StringWriter();
        HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter), CSSMananger.getInstance());

        // Each element opened below is closed in reverse order, so overrides of addHead and
        // addBody must leave their own elements balanced.
        writer.addStdHeader();
        writer.openElement(EHTMLElement.HTML);
        {
            writer.openElement(EHTMLElement.HEAD);
            addHead(writer);
            writer.closeElement(EHTMLElement.HEAD);

            writer.openElement(EHTMLElement.BODY);
            // The notice is written before the subclass body, so it is present even if addBody
            // writes nothing.
            writer.addClosedTextElement(EHTMLElement.NOSCRIPT, "Please enable JavaScript to run Melnevo");
            addBody(writer);
            writer.closeElement(EHTMLElement.BODY);
        }
        writer.closeElement(EHTMLElement.HTML);
        // The writer is closed before the buffer is read, so all markup written through it is in
        // the result.
        writer.close();

        // Always answers with HTML, independent of the query.
        return new HttpResult(EMimeType.HTML, stringWriter.toString());
    }

    /** Add the HTML body of this service. */
    protected abstract void addBody(HTMLWriter writer) throws StorageException;

    /** Add all JavaScript libraries to the head of the document. */
    private static void addJavaScriptLibraries(HTMLWriter writer) {
        // Libraries are emitted in enum declaration order, and those not flagged for every page
        // are skipped. Each flagged library may contribute several script files, in the order
        // getFileNames returns them.
        for (EJavaScriptLibrary library : EJavaScriptLibrary.values()) {
            if (library.includeForEveryPage) {
                for (String fileName : library.getFileNames()) {
                    writer.addExternalJavaScript(JavaScriptLibraryService.getResourceName(fileName));
                }
            }
        }
    }
}
