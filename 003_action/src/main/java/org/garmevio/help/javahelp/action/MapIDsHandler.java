/*
 * Gathers each mapID's target and url from one or more JavaHelp map files, parsed in turn with the
 * same instance, into a TreeMap keyed by target. Before each parse the caller sets the parent URL
 * against which the url is resolved. A mapID lacking either attribute is dropped and an error
 * recorded; parser errors and warnings are collected the same way.
 */
package org.garmevio.help.javahelp.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.garmevio.help.javahelp.JavaHelpUtils;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

class MapIDsHandler extends DefaultHandler2 {

    private String parentURL = null;
    private Locator locator = null;
    private final List<SAXParseException> exceptions
            = new ArrayList<>();
    private Map<String, MapIDElement> mapIDs = new TreeMap<>();

    public void setParentURL(String parentURL) {
        this.parentURL = parentURL;
    }

    Map<String, MapIDElement> getMapIDs() {
        return mapIDs;
    }

    @Override
    public void startElement(String uri, String localname, String qname, Attributes attr) throws SAXException {
        if (qname.equals("mapID")) {
            this.parseMapID(attr);
        }
    }

    private void parseMapID(Attributes attr) {
        String urlS = null;
        String id = null;
        for (int i = 0; i < attr.getLength(); i++) {
            String attrname = attr.getQName(i);
            String attrvalue = attr.getValue(i);
            if (attrname.equals("url")) {
                urlS = attrvalue;
                // Only < and > become entities here; & and quotes are kept as given.
                urlS = urlS.replaceAll("<", "&lt;");
                urlS = urlS.replaceAll(">", "&gt;");
            } else if (attrname.equals("target")) {
                id = attrvalue;
                id = id.replaceAll("<", "&lt;");
                id = id.replaceAll(">", "&gt;");
            }
        }

        // Both attributes are required; a repeated target replaces the earlier element. The
        // recorded error takes its line and column from the locator.
        if ((urlS != null) && (id != null)) {
            urlS = JavaHelpUtils.getChild(this.parentURL, urlS);
            MapIDElement elt = new MapIDElement(id, urlS);
            this.mapIDs.put(id, elt);
        } else {
            this.exceptions.add(new SAXParseException("Incorrect mapID definition", locator));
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
