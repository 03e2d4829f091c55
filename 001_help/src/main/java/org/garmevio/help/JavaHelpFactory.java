/*
 * Reads an article database from the entries of a ZIP file named by a URL and builds one
 * ArticlesModel from it. create parses the main database once and caches the model; merge then
 * parses another ZIP file's database into that same model, with content placed under its root
 * chapter and paths resolved against that file's URL. Each database is parsed with a
 * DatabaseHandler, after which the include entries it collected are parsed recursively from the
 * same ZIP file. Index and stylesheet defaults apply only when no parsed database set them.
 */
package org.garmevio.help;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.garmevio.help.model.Article;
import org.garmevio.help.model.ArticlesModel;
import org.garmevio.help.utils.HelpUtilities;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 * A JavaHelp factory.
 *
 * This class reads the ZIP file and creates an ArticlesModel from it.
 */

public class JavaHelpFactory {

	private final URL helpURL;
	private ZipFile zipFile = null;
	private ArticlesModel model = null;
	private URL cssURL = null;
	/**
	 * Index entry path inside the ZIP file; index.html is used when none is set before create.
	 */
	private String indexPath = null;
	private static final String DEFAULT_DATABASE = "articles.xml";
	/**
	 * Entry name of the main database inside the ZIP file.
	 */
	private String dataBasePath = DEFAULT_DATABASE;


	public JavaHelpFactory(URL url) {
		this.helpURL = url;
	}



	public JavaHelpFactory(URL url, String dataBasePath) {
		this.helpURL = url;
		this.dataBasePath = dataBasePath;
	}

	public ArticlesModel getModel() {
		return model;
	}



	public void setIndexPath(String path) {
		this.indexPath = path;
	}

	public void setStyleSheet(URL cssURL) {
		this.cssURL = cssURL;
	}

	public ArticlesModel create() throws IOException, SAXException {

		// zipFile stays non-null after it is closed, so later calls skip parsing and return the
		// cached model.
		if(zipFile == null) {

			// The URL's file part is used as a local file path, so helpURL must name a file on
			// disk.
			zipFile = new ZipFile(new File(helpURL.getFile()));

			// Closing the zip file also closes the entry streams read from it.
			try {
				parseDatabase(null, dataBasePath, zipFile);
			} catch (ParserConfigurationException e) {
			} finally {
				zipFile.close();
			}
		}

		return model;
	}

	public boolean merge(URL url) throws IOException, SAXException {

		return this.merge(url, DEFAULT_DATABASE);
	}

	public boolean merge(URL url, String databasePath) throws IOException, SAXException {

		// Merging needs the model from create; before that, nothing is read and false is returned.
		if(model != null) {

			ZipFile _zipFile = new ZipFile(new File(url.getFile()));
			try {
				parseDatabase(url, databasePath, _zipFile);
			} catch (ParserConfigurationException e) {
			} finally {
				_zipFile.close();
			}

			return true;
		}

		return false;
	}


	public void install(HelpContentViewer<?, ?> viewer) throws IOException {

		viewer.installModel(model);
	}

	/*
	 * ZIP file variant.
	 */
	private void parseDatabase(URL contentURL, String databasePath, ZipFile file) throws IOException, ParserConfigurationException, SAXException {

		// Open database input stream
		ZipEntry entry = file.getEntry(databasePath);
		InputStream stream = file.getInputStream(entry);

		SAXParserFactory fac = SAXParserFactory.newInstance();
		// do not resolve external entities
		fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
		fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The parser reads the bytes, so it decodes them as the XML declaration names.
		InputSource source = new InputSource(stream);

		SAXParser parser = fac.newSAXParser();

		URL indexURL = null;

		// A null contentURL marks the main database: it gets a fresh model plus default index and
		// stylesheet URLs, both resolved against helpURL.
		if(contentURL == null) {

			model = new ArticlesModel(helpURL);

			if(indexPath == null) {
				indexPath = "index.html";
			}

			indexURL = HelpUtilities.getEntryURL(helpURL, indexPath);

			if(cssURL == null) {
				cssURL = HelpUtilities.getEntryURL(helpURL, "resources/stylesheet.css");
			}
		}

		DatabaseHandler handler = null;

		if(contentURL == null) {
			handler = new DatabaseHandler(model, helpURL, false);
		} else {
			// A merged database resolves its paths against its own ZIP URL and adds content under
			// the existing root chapter.
			handler = new DatabaseHandler(model, contentURL, true);
		}

		parser.parse(source, handler);

		if(handler.hasIncludedDatabases()) {

			Iterator<String> it = handler.getIncludedDatabases().iterator();

			while(it.hasNext()) {

				String subPath = it.next();
				// Include paths are entry names in the same ZIP file, parsed only after the whole
				// including document.
				parseSubDatabase(handler, contentURL, subPath, file);
			}
		}

		// These fallbacks run after all includes, so an index or stylesheet from any parsed
		// database wins. During a merge indexURL is null, but the cssURL kept from create can
		// still fill in a missing stylesheet.
		if(model.getIndex() == null) {

			if(indexURL != null) {
				model.setIndex(new Article(indexURL));
			}
		}

		if(model.getStyleSheet() == null) {

			if(cssURL != null) {
				model.setStyleSheet(cssURL);
			}
		}
	}

	private void parseSubDatabase(DatabaseHandler handler, URL contentURL, String path,
												ZipFile file) throws IOException, ParserConfigurationException, SAXException {

		ZipEntry entry = file.getEntry(path);
		InputStream stream = file.getInputStream(entry);

		SAXParserFactory fac = SAXParserFactory.newInstance();
		// do not resolve external entities
		fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
		fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		InputSource source = new InputSource(stream);

		SAXParser parser = fac.newSAXParser();

		// The copy shares the chapter stack and base URL of the including handler, so nested
		// includes resolve against that same base.
		handler = new DatabaseHandler(handler);

		parser.parse(source, handler);

		if(handler.hasIncludedDatabases()) {

			Iterator<String> it = handler.getIncludedDatabases().iterator();

			while(it.hasNext()) {

				String subPath = it.next();
				parseSubDatabase(handler, contentURL, subPath, file);
			}
		}
	}

}
