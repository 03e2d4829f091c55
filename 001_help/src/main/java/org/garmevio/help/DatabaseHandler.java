/*
 * Builds an ArticlesModel from the SAX events of one article database document. Start tags are
 * dispatched by qualified name to methods that read their attributes, resolve paths against a base
 * URL and add articles, chapters, titles and help references to the model. Two pieces of state
 * link the events: the most recently read article, which later title and altTitle tags annotate,
 * and a stack of chapters whose top receives new chapters and articles. Include tags are only
 * collected here; the caller parses each one with a copy of this handler that shares the model and
 * the chapter stack.
 */
package org.garmevio.help;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.garmevio.help.model.Article;
import org.garmevio.help.model.ArticlesModel;
import org.garmevio.help.model.Chapter;
import org.garmevio.help.utils.HelpUtilities;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/*
 * The Article Database Handler.
 */

class DatabaseHandler extends DefaultHandler2 {

	private final ArticlesModel model;
	/**
	 * The article that title and altTitle tags attach to. It is set by the index attribute, by
	 * article tags and by articleID tags, and reset to null by an articleID whose id the model
	 * lacks.
	 */
	private Article article = null;
	/**
	 * The bottom entry is always the model's root chapter and the top receives new content. Each
	 * chapter start tag pushes one entry and each end tag pops one; the extra entry from
	 * createRootChapter stays until the parse ends.
	 */
	private Stack<Chapter> chapters = new Stack<Chapter>();
	/**
	 * True once no fresh root chapter is needed: set at once for a merged database, otherwise by
	 * createRootChapter.
	 */
	private boolean hasChapters = false;
	private URL baseURL = null;
	/**
	 * Include URLs in document order, left for the caller to parse after this document is
	 * finished.
	 */
	private final List<String> included = new ArrayList<String>();

	/**
	 * For a merged database, content goes straight under the model's existing root chapter;
	 * otherwise the first chapter or found articleID creates a new root chapter on top of it.
	 */
	DatabaseHandler(ArticlesModel model, URL baseURL, boolean merged) {
		this.model = model;
		if(merged) {
			hasChapters = true;
			chapters.push(model.getRootChapter());
		} else {
			chapters.push(model.getRootChapter());
		}
		this.baseURL = baseURL;
	}

	/**
	 * Used for an included database: it shares the model, the same chapter stack object and the
	 * base URL, but starts with no current article and its own empty include list. Includes are
	 * parsed after the including document ends, so their content lands in the chapter on top at
	 * that point.
	 */
	DatabaseHandler(DatabaseHandler handler) {
		model = handler.model;
		chapters = handler.chapters;
		hasChapters = handler.hasChapters;
		baseURL = handler.baseURL;
	}

	List<String> getIncludedDatabases() {
		return included;
	}

	boolean hasIncludedDatabases() {
		return !included.isEmpty();
	}

	@Override
	public void startElement(String uri, String localname, String qname, Attributes attr) throws SAXException {

		if(qname.equals("database")) {
			parseDatabase(attr);
		} else if(qname.equals("article")) {
			parseArticle(attr);
		} else if(qname.equals("include")) {
			parseInclude(attr);
		} else if(qname.equals("altTitle")) {
			parseAltTitle(attr);
		} else if(qname.equals("title")) {
			parseTitle(attr);
		} else if(qname.equals("chapter")) {
			// In a non-merged database the first chapter is nested under a root chapter created
			// just before it.
			createRootChapter();
			parseChapter(attr);
		} else if(qname.equals("articleID")) {
			parseArticleID(attr);
		} else if(qname.equals("ref")) {
			parseRef(attr);
		}
	}

	/**
	 * Its body runs only while hasChapters is false; the chapter it pushes has no end tag, so
	 * endElement never pops it.
	 */
	private void createRootChapter() {
		if(!hasChapters) {
			Chapter chapter = model.createRootChapter();
			chapters.push(chapter);
			hasChapters = true;
		}
	}

	@Override
	public void endElement(String uri, String localname, String qname) throws SAXException {
		// Pops the entry that parseChapter pushed for this tag, whether the chapter was named or
		// not.
		if(qname.equals("chapter")) {
			chapters.pop();
		}
	}

	private void parseInclude(Attributes attr) {

		String urlS = null;

		for(int i = 0; i < attr.getLength(); i++) {

			String attrname = attr.getQName(i);
			String attrvalue = attr.getValue(i);

			if(attrname.equals("url")) {
				urlS = attrvalue;
			}
		}

		// An include without a url attribute is dropped.
		if(urlS != null) {
			included.add(urlS);
		}
	}

	private void parseDatabase(Attributes attr) {

		String indexURL = null;
		String glossaryURL = null;
		String styleSheet = null;
		String fullTextSearch = null;

		for(int i = 0; i < attr.getLength(); i++) {

			String attrname = attr.getQName(i);
			String attrvalue = attr.getValue(i);

			if(attrname.equals("index")) {
				indexURL = attrvalue;
			} else if(attrname.equals("glossary")) {
				glossaryURL = attrvalue;
			} else if(attrname.equals("styleSheet")) {
				styleSheet = attrvalue;
			} else if(attrname.equals("fullTextSearch")) {
				fullTextSearch = attrvalue;
			}
		}

		if(indexURL != null || glossaryURL != null ||
			styleSheet != null || fullTextSearch != null) {

			// All four settings share one try, so a malformed URL stops the ones after it: a bad
			// glossary path leaves the stylesheet and full-text search unset, while an index set
			// before it is kept.
			try {

				if(indexURL != null) {
					URL url = HelpUtilities.getEntryURL(baseURL, indexURL);
					// The index also becomes the current article, so title tags that follow
					// annotate it.
					article = new Article(url);
					model.setIndex(article);
				}

				if(glossaryURL != null) {
					URL url = HelpUtilities.getEntryURL(baseURL, glossaryURL);
					Article glossary = new Article(url);
					model.setGlossary(glossary);
				}

				if(styleSheet != null) {
					URL url = HelpUtilities.getEntryURL(baseURL, styleSheet);
					model.setStyleSheet(url);
				}

				if(fullTextSearch != null) {
					URL url = HelpUtilities.getEntryURL(baseURL, fullTextSearch);
					model.setFullTextSearch(url);
				}

			} catch(MalformedURLException e) {
			}
		}
	}

	private void parseArticle(Attributes attr) {

		String name = null;
		String urlS = null;
		String header = null;

		for(int i = 0; i < attr.getLength(); i++) {

			String attrname = attr.getQName(i);
			String attrvalue = attr.getValue(i);

			if(attrname.equals("name")) {
				name = attrvalue;
			} else if(attrname.equals("url")) {
				urlS = attrvalue;
			} else if(attrname.equals("header")) {
				header = attrvalue;
			}
		}

		// An article lacking a name or url is skipped, and the current article keeps its previous
		// value.
		if(name != null && urlS != null) {

			// The display text keeps the raw name with its first letter upper-cased, so "setup
			// guide" gives "Setup guide"; an empty name stays empty.
			String desc = name.isEmpty() ? name : name.substring(0, 1).toUpperCase() + name.substring(1);

			try {
				URL url = HelpUtilities.getEntryURL(baseURL, urlS);

				// The name is normalized only after desc is built; parseRef and parseArticleID
				// normalize their ids the same way before looking up the article.
				name = HelpUtilities.normalizeString(name);
				article = new Article(name, desc, url);
				article.setHeader(header);
				model.addArticle(article);

			} catch(MalformedURLException e) {
			}
		}
	}

	private void parseRef(Attributes attr) {

		String id = null;
		String articleID = null;
		String title = null;

		for(int i = 0; i < attr.getLength(); i++) {

			String attrname = attr.getQName(i);
			String attrvalue = attr.getValue(i);

			if(attrname.equals("id")) {
				id = attrvalue;
			} else if(attrname.equals("article")) {
				articleID = attrvalue;
			} else if(attrname.equals("title")) {
				title = attrvalue;
			}
		}

		if(id != null && articleID != null) {

			articleID = HelpUtilities.normalizeString(articleID);

			// The reference is kept only if its article was read earlier, in this document or a
			// previously parsed one, so a ref placed before its article tag is dropped.
			if(model.hasArticle(articleID)) {

				model.addHelpRef(id, model.getArticle(articleID), title);
			}
		}
	}

	/**
	 * For chapter A holding an unnamed chapter that holds articleID x: A is pushed, A is pushed
	 * again, x goes into A, and the two end tags pop both entries.
	 */
	private void parseChapter(Attributes attr) {

		String name = null;

		for(int i = 0; i < attr.getLength(); i++) {

			String attrname = attr.getQName(i);
			String attrvalue = attr.getValue(i);

			if(attrname.equals("name")) {
				name = attrvalue;
			}
		}

		if(name != null) {
			// A named chapter is added to the current one and stays current until its end tag.
			Chapter chapter = new Chapter(name);
			chapters.peek().addChapter(chapter);
			chapters.push(chapter);
		} else {
			// A chapter without a name is not added: what it holds goes to the current chapter,
			// pushed again so that its end tag pops it and not the parent.
			chapters.push(chapters.peek());
		}
	}

	private void parseArticleID(Attributes attr) {

		String id = null;

		for(int i = 0; i < attr.getLength(); i++) {

			String attrname = attr.getQName(i);
			String attrvalue = attr.getValue(i);

			if(attrname.equals("id")) {
				id = attrvalue;
			}
		}

		if(id != null) {

			id = HelpUtilities.normalizeString(id);
			// An unknown id sets article to null, so title tags after it are ignored until another
			// article is read.
			article = model.getArticle(id);

			if(article != null) {
				// An article listed outside any chapter goes into the root chapter, which is
				// created here if needed.
				createRootChapter();
				chapters.peek().addArticle(article);
			}
		}
	}

	private void parseTitle(Attributes attr) {

		String name = null;
		String id = null;

		for(int i = 0; i < attr.getLength(); i++) {

			String attrname = attr.getQName(i);
			String attrvalue = attr.getValue(i);

			if(attrname.equals("name")) {
				name = attrvalue;
			} else if(attrname.equals("id")) {
				id = attrvalue;
			}
		}

		// A title needs a name, an id and a current article; otherwise it is ignored.
		if(name != null && id != null && article != null) {
			article.addTitle(name, id);
		}
	}

	private void parseAltTitle(Attributes attr) {

		String name = null;

		for(int i = 0; i < attr.getLength(); i++) {

			String attrname = attr.getQName(i);
			String attrvalue = attr.getValue(i);

			if(attrname.equals("name")) {
				name = attrvalue;
			}
		}

		// An altTitle needs a name and a current article; otherwise it is ignored.
		if(name != null && article != null) {
			article.addAltTitle(name);
		}
	}
}
