/*
 * Builds a help-content model from the SAX events of an articles listing and records the problems
 * it finds as SAXParseExceptions instead of stopping. startElement sends each element, by its
 * qualified name, to a parse method. Article and ref entries go into the model. Chapter and
 * articleID entries build a chapter tree on a stack, and title and altTitle entries attach to the
 * current article held in a field. Article pages are opened to confirm that they exist and that
 * their title anchors are present. The error, warning and fatalError callbacks append to the same
 * list as these checks.
 */
package org.garmevio.help.check;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.garmevio.help.model.Article;
import org.garmevio.help.model.ArticlesModel;
import org.garmevio.help.model.Chapter;
import org.garmevio.help.utils.HelpUtilities;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

class DatabaseHandlerChecker extends DefaultHandler2 {
	private final ArticlesModel model;
	/**
	 * The article that following title and altTitle elements attach to; it is null when none is
	 * current or the last lookup failed.
	 */
	private Article article = null;
	/**
	 * Open chapters with the innermost on top; the root stays at the bottom, because each chapter
	 * start pushes exactly one entry and each chapter end pops one.
	 */
	private final Stack<Chapter> chapters = new Stack<Chapter>();
	private boolean hasChapters = false;
	private URL baseURL = null;
	/**
	 * Supplied by the parser; its current position is copied into each recorded error.
	 */
	private Locator locator = null;
	private final List<SAXParseException> exceptions = new ArrayList<SAXParseException>();

	DatabaseHandlerChecker(URL baseURL) {
		model = new ArticlesModel(baseURL);
		this.baseURL = baseURL;
	}

	@Override
	public void startElement(String uri, String localname, String qname,
			Attributes attr) throws SAXException {
		if (qname.equals("article")) {
			parseArticle(attr);
		} else if (qname.equals("altTitle")) {
			parseAltTitle(attr);
		} else if (qname.equals("title")) {
			if (article != null)
				parseTitle(attr);
		} else if (qname.equals("chapter")) {
			// The root chapter is created lazily on the first chapter or articleID element, so a
			// listing with neither gets none.
			createRootChapter();
			parseChapter(attr);
		} else if (qname.equals("articleID")) {
			parseArticleID(attr);
		} else if (qname.equals("ref")) {
			parseRef(attr);
		}
	}

	/**
	 * Returns the live list in the order the problems were reported.
	 */
	public List<SAXParseException> getExceptions() {
		return exceptions;
	}

	private void createRootChapter() {
		if (!hasChapters) {
			Chapter chapter = model.createRootChapter();
			chapters.push(chapter);
			hasChapters = true;
		}
	}

	@Override
	public void endElement(String uri, String localname, String qname)
			throws SAXException {
		if (qname.equals("chapter")) {
			chapters.pop();
		}
	}

	/**
	 * None of these callbacks throws, so parsing continues after a reported problem; after a fatal
	 * error the parser may still end the run itself.
	 */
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

	private void parseArticle(Attributes attr) {
		String name = null;
		String urlS = null;
		for (int i = 0; i < attr.getLength(); i++) {
			String attrname = attr.getQName(i);
			String attrvalue = attr.getValue(i);
			if (attrname.equals("name"))
				name = attrvalue;
			else if (attrname.equals("url"))
				urlS = attrvalue;
		}
		// An article lacking either its name or its url is skipped without any error.
		if (name == null || urlS == null) {
		} else {
			// The lookup key capitalises the first letter, so "intro" becomes "Intro"; an empty name
			// stays empty. Duplicates are detected on this form.
			String desc = name.isEmpty() ? name : name.substring(0, 1).toUpperCase()
					+ name.substring(1);
			// Only the stored name is normalized; the description keeps the capitalised spelling.
			name = HelpUtilities.normalizeString(name);
			if (model.hasArticle(desc)) {
				error(new SAXParseException(
						"There is already an article of ID " + desc, locator));
			} else {
				try {
					// The url attribute is resolved against the content file's URL given to the
					// constructor.
					URL url = HelpUtilities.getEntryURL(baseURL, urlS);
					boolean found = false;
					try {
						// Opening the stream and closing it at once serves only as an existence
						// test; any IOException counts as not found.
						InputStream stream = url.openStream();
						stream.close();
						found = true;
					} catch (IOException e) {
					}
					if (!found) {
						error(new SAXParseException("Article of URL " + urlS
								+ " not found", locator));
						// Clearing the current article makes later title and altTitle elements be
						// ignored until the next article or articleID.
						article = null;
					} else {
						article = new Article(name, desc, url);
						model.addArticle(article);
					}
				} catch (MalformedURLException ex) {
					error(new SAXParseException(
							"MalformedURLException for article of ID " + desc,
							locator));
				}
			}
		}
	}

	private void parseRef(Attributes attr) {
		String id = null;
		String articleID = null;
		String title = null;
		for (int i = 0; i < attr.getLength(); i++) {
			String attrname = attr.getQName(i);
			String attrvalue = attr.getValue(i);
			if (attrname.equals("id"))
				id = attrvalue;
			else if (attrname.equals("article"))
				articleID = attrvalue;
			else if (attrname.equals("title"))
				title = attrvalue;
		}
		// A ref missing id or article is skipped silently, while title may stay null.
		if (id == null || articleID == null) {
		} else {
			// Existence is tested with the ID as written, and the lookup then uses its normalized
			// form.
			if (model.hasArticle(articleID)) {
				articleID = HelpUtilities.normalizeString(articleID);
				model.addHelpRef(id, model.getArticle(articleID), title);
			} else {
				error(new SAXParseException("There is no article of ID "
						+ articleID, locator));
			}
		}
	}

	private void parseChapter(Attributes attr) {
		String name = null;
		for (int i = 0; i < attr.getLength(); i++) {
			String attrname = attr.getQName(i);
			String attrvalue = attr.getValue(i);
			if (attrname.equals("name"))
				name = attrvalue;
		}
		// A chapter without a name is not added: the current chapter is pushed again, so that its
		// end tag pops it and not the parent.
		if (name != null) {
			Chapter chapter = new Chapter(name);
			// The new chapter joins the chapter on top and becomes the parent of what follows,
			// until its end tag.
			chapters.peek().addChapter(chapter);
			chapters.push(chapter);
		} else {
			chapters.push(chapters.peek());
		}
	}

	private void parseArticleID(Attributes attr) {
		String id = null;
		for (int i = 0; i < attr.getLength(); i++) {
			String attrname = attr.getQName(i);
			String attrvalue = attr.getValue(i);
			if (attrname.equals("id"))
				id = attrvalue;
		}
		if (id != null) {
			// The found article also becomes current, so titles inside this element attach to it;
			// a miss sets it to null.
			article = model.getArticle(id);
			if (article != null) {
				// An articleID outside any chapter lands in the root chapter, which is created
				// here if needed.
				createRootChapter();
				chapters.peek().addArticle(article);
			} else {
				error(new SAXParseException("There is no article of ID " + id,
						locator));
			}
		}
	}

	private void parseTitle(Attributes attr) {
		String name = null;
		String id = null;
		for (int i = 0; i < attr.getLength(); i++) {
			String attrname = attr.getQName(i);
			String attrvalue = attr.getValue(i);
			if (attrname.equals("name"))
				name = attrvalue;
			else if (attrname.equals("id"))
				id = attrvalue;
		}
		if (name != null && id != null && article != null) {
			// The title is added before the anchor check, so it stays in the model even when it is
			// reported missing.
			article.addTitle(name, id);
			URL url = article.getURL();
			try {
				// Reads the article page through its URL's own stream, so the title anchor can be
				// checked. If reading fails, no error is recorded.
				Document doc = Jsoup.parse(url.openStream(), null, url.toString());
				try {
					// Looks first for an element with that id, then for one whose name attribute
					// equals it; for example, id intro matches an anchor named intro.
					Element elt = doc.select("#" + id).first();
					if (elt == null)
						elt = doc.select("[name=" + id + "]").first();
					if (elt == null) {
						error(new SAXParseException(
								"There is no title of ID "+id+" in article "+article.getDescription(), locator));							
					}
				} catch (Exception e) {
				}
			} catch (IOException e) {
			}
		}
	}

	private void parseAltTitle(Attributes attr) {
		String name = null;
		for (int i = 0; i < attr.getLength(); i++) {
			String attrname = attr.getQName(i);
			String attrvalue = attr.getValue(i);
			if (attrname.equals("name"))
				name = attrvalue;
		}
		if (name != null && article != null) {
			article.addAltTitle(name);
		}
	}

}
