/*
 * Collects from a JavaHelp helpset document the locations of its map files, one per mapref
 * location attribute, and of its TOC files, the data text of each view whose type is
 * javax.help.TOCView. Both kinds of location are resolved against the helpset's folder with
 * JavaHelpUtils.getChild. Three flags carry the view state across startElement, characters and
 * endElement: a type inside a view is buffered, and when its trimmed text names the TOC view, the
 * next data element's text is buffered and stored. Parser errors and warnings are recorded in a
 * list rather than thrown by the handler.
 */
package org.garmevio.help.javahelp.action;

import java.util.ArrayList;
import java.util.List;

import org.garmevio.help.javahelp.JavaHelpUtils;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

class HelpsetHandler extends DefaultHandler2 {

    private String parentURL = null;
    private Locator locator = null;
    private final List<SAXParseException> exceptions
            = new ArrayList<>();
    /**
     * Set by the first view start tag and not cleared afterwards.
     */
    private boolean isView = false;
    private boolean isViewType = false;
    /**
     * True from the end of a TOCView type until the end of the next data element.
     */
    private boolean isDataTOCType = false;
    /**
     * Shared text buffer, created anew at each buffered type or data start tag.
     */
    private StringBuilder buf = null;
    private List<String> tocURLs = new ArrayList<>();
    private List<String> maprefURLs = new ArrayList<>();

    HelpsetHandler(String parentURL) {
        this.parentURL = parentURL;
    }

    List<String> getTOCs() {
        return tocURLs;
    }

    List<String> getMapRefs() {
        return maprefURLs;
    }

    @Override
    public void startElement(String uri, String localname, String qname, Attributes attr) throws SAXException {
        if (qname.equals("view")) {
            this.isView = true;
            this.isViewType = false;
            this.isDataTOCType = false;
        } else if (qname.equals("type")) {
            if (this.isView) {
                this.isViewType = true;
                buf = new StringBuilder();
            }
        } else if (qname.equals("data")) {
            // Only a data element following a TOCView type is buffered; the data of other views is
            // ignored.
            if (this.isView && this.isDataTOCType) {
                this.isDataTOCType = true;
                buf = new StringBuilder();
            }
        } else if (qname.equals("mapref")) {
            this.parseMapRef(attr);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver an element's text in several chunks, so it is appended until the end
        // tag.
        if (this.isViewType) {
            buf.append(ch, start, length);
        } else if (this.isDataTOCType) {
            buf.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localname, String qname) throws SAXException {
        if (qname.equals("type")) {
            if (isViewType) {
                String typeS = buf.toString().trim();
                // Exact match after trimming; any other view type leaves the following data
                // unrecorded.
                if (typeS.equals("javax.help.TOCView")) {
                    this.isDataTOCType = true;
                }
                isViewType = false;
            }
        } else if (qname.equals("data")) {
            if (this.isDataTOCType) {
                String dataS = buf.toString().trim();
                dataS = JavaHelpUtils.getChild(this.parentURL, dataS);
                // Example: a view with type javax.help.TOCView and data TOC.xml adds TOC.xml
                // resolved against parentURL.
                this.tocURLs.add(dataS);
                this.isDataTOCType = false;
            }
        }
    }

    /**
     * Keeps the last location attribute found; a mapref without one is ignored without an error.
     */
    private void parseMapRef(Attributes attr) {
        String urlS = null;
        for (int i = 0; i < attr.getLength(); i++) {
            String attrname = attr.getQName(i);
            String attrvalue = attr.getValue(i);
            if (attrname.equals("location")) {
                urlS = attrvalue;
            }
        }

        if (urlS != null) {
            urlS = JavaHelpUtils.getChild(this.parentURL, urlS);
            this.maprefURLs.add(urlS);
        }
    }

    public List<SAXParseException> getExceptions() {
        return exceptions;
    }

    @Override
    public void error(SAXParseException e) {
        exceptions.add(e);
    }

    @Override
    public void warning(SAXParseException e) {
        exceptions.add(e);
    }

    @Override
    public void fatalError(SAXParseException e) {
        exceptions.add(e);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

}
