/*
 * Builds the table-of-contents tree from nested tocitem elements, possibly across several TOC
 * files read with one instance. A stack holds the open items: a new item becomes a child of the
 * top item, or a top-level item when none is open, and is then pushed; each end tag pops one. The
 * index is the first item in document order that has a target. Items without text are rejected
 * with an error, and parser problems are collected rather than thrown.
 */
package org.garmevio.help.javahelp.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

class TOCHandler extends DefaultHandler2 {

    private Locator locator = null;
    private final List<SAXParseException> exceptions = new ArrayList<>();
    private List<TOCItem> tocitems = new ArrayList<>();
    /**
     * Open items, innermost on top; empty between top-level items when start and end tags pair up.
     */
    private Stack<TOCItem> stack = new Stack<>();
    private TOCItem index = null;

    TOCItem getIndex() {
        return index;
    }

    List<TOCItem> getTocItems() {
        return tocitems;
    }

    @Override
    public void startElement(String uri, String localname, String qname, Attributes attr) throws SAXException {
        if (qname.equals("tocitem")) {
            this.parseTOCItem(attr);
        }
    }

    @Override
    public void endElement(String uri, String localname, String qname) throws SAXException {
        if (qname.equals("tocitem")) {
            // An end tag with nothing open means the tags did not pair up; this is recorded rather
            // than thrown.
            if (!this.stack.isEmpty()) {
                this.stack.pop();
            } else {
                this.exceptions.add(new SAXParseException("Incorrect tocitem structure", locator));
            }
        }
    }

    private void parseTOCItem(Attributes attr) {
        String text = null;
        String target = null;
        for (int i = 0; i < attr.getLength(); i++) {
            String attrname = attr.getQName(i);
            String attrvalue = attr.getValue(i);
            if (attrname.equals("text")) {
                // Escaped so the text can be written verbatim into XML attributes later.
                text = attrvalue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        .replace("\"", "&quot;");
            } else if (attrname.equals("target")) {
                // Only < and > are escaped in the target, unlike the text.
                target = attrvalue;
                target = target.replaceAll("<", "&lt;");
                target = target.replaceAll(">", "&gt;");
            }
        }

        if (text != null) {
            // A null target is allowed; such an item has no article of its own.
            TOCItem item = new TOCItem(target, text);
            // The first item with a target becomes the index, even if it later gets children.
            if ((this.index == null) & (target != null)) {
                this.index = item;
            }
            if (this.stack.empty()) {
                this.tocitems.add(item);
            } else {
                this.stack.peek().addChild(item);
            }
            this.stack.push(item);
        } else {
            this.exceptions.add(new SAXParseException("Incorrect tocitem definition", locator));
            // Inside an open item, that item is pushed again so the rejected item's end tag pops
            // it and not its parent.
            if (!this.stack.empty()) {
                this.stack.push(this.stack.peek());
            }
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
