/*
 * Builds a Swing help browser for an ArticlesModel: a toolbar with home, back, forward, an
 * optional glossary button and an autocomplete search field, above a split pane with an article
 * tree on the left and a JEditorPane on the right. installModel must run first; the first call
 * builds everything through create, and later calls go through update, which shows the index page
 * again and rebuilds the tree and dictionary. Navigation runs through applyArticleLink,
 * applyArticleTitleLink, applyLink and goTo, which record the shown page in NavigationHistory
 * through addVisited and keep the back and forward buttons in step. Scrolling to an anchor on a
 * page still loading is deferred: waitForRef holds the reference and pageLoaded applies it once
 * the load is done. Relative .html links that are not articles open in a second view, a JavaFX
 * WebView or a Swing JEditorPane, which takes the editor's place in rootPane while inHTML is set;
 * http(s) links and links outside the base URL open in the desktop browser.
 */
package org.garmevio.help.gui.swing;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import org.garmevio.help.HelpContentViewer;
import org.garmevio.help.gui.autocomplete.ArticleItem;
import org.garmevio.help.gui.autocomplete.AutoComplete;
import org.garmevio.help.gui.autocomplete.AutoCompleteDictionary;
import org.garmevio.help.gui.autocomplete.TitleItem;
import org.garmevio.help.gui.swing.autocomplete.AdditionalSearchEvent;
import org.garmevio.help.gui.swing.autocomplete.AdditionalSearchListener;
import org.garmevio.help.gui.swing.autocomplete.AutoCompleteEvent;
import org.garmevio.help.gui.swing.autocomplete.AutoCompleteListener;
import org.garmevio.help.gui.swing.autocomplete.JAutoComplete;
import org.garmevio.help.model.Article;
import org.garmevio.help.model.ArticleObject;
import org.garmevio.help.model.ArticlesModel;
import org.garmevio.help.model.Chapter;
import org.garmevio.help.model.HelpRef;
import org.garmevio.help.utils.HelpUtilities;
import org.garmevio.help.utils.NavigationHistory;

/**
 * Uses JComponent as the component type and Window as the owner type, so getHelpComponent returns
 * a Swing panel and getHelpWindow returns a JDialog.
 */
public class SwingHelpContentViewer implements HelpContentViewer<JComponent, Window>{
	/**
	 * Main pane for article pages and search results; its "page" property change drives
	 * pageLoaded.
	 */
	private JEditorPane editor = null;
	/**
	 * Set only when the model has full-text search; applyFullTextSearchLink builds its results
	 * document through this kit.
	 */
	private HTMLEditorKit editorKit = null;
	private ArticlesModel model = null;
	/**
	 * Compared by identity to skip reloading the article already shown; set to null after search
	 * results or a non-article html page, so the next article link always loads.
	 */
	private Article currentArticle = null;
	/**
	 * Title id last scrolled to within currentArticle; applyArticleTitleLink skips the jump when
	 * both article and title match.
	 */
	private String currentTitle = null;
	private JSplitPane splitPane = null;
	private JPanel helpComponent = null;
	private JDialog helpDialog = null;
	private JPanel tfpanel = null;
	/**
	 * Holds one view at CENTER: scrollpane, swingHTMLScrollpane or jfxHTMLPanel, swapped on
	 * navigation.
	 */
	private JPanel rootPane = null;
	private JFXPanel jfxHTMLPanel = null;
	/**
	 * Set in applyLink when the first non-article html page opens; from then on setLoadHTMLInSwing
	 * changes nothing.
	 */
	private boolean  htmlEngineInitialized = false;
	private JEditorPane swingHTMLEditor = null;
	private JScrollPane swingHTMLScrollpane = null;
	private HTMLEditorKit  htmlkit = null;
	private WebEngine jfxEngine = null;
	private JScrollPane scrollpane = null;
	/**
	 * Also switched to true inside loadHTMLInJavaFX when creating the WebView fails with
	 * UnsatisfiedLinkError.
	 */
	private boolean htmlInSwing = false;
	private JTree articlesTree = null;
	/**
	 * Anchor to scroll to once the next page has loaded; each navigation clears it and pageLoaded
	 * clears it after use.
	 */
	private String waitForRef = null;
	private JButton home = null;
	private JButton back = null;
	private JButton forward = null;
	private JButton glossary = null;
	private SearchField tf = null;
	private String hintText = "Search...";
	private String fullTextSearchText = "Containing...";
	private JAutoComplete autoComplete;
	/**
	 * Proportion passed to setDividerLocation(double); 0.3 gives the tree 30 percent of the split
	 * pane's width. It is applied on the first resize and on each update.
	 */
	private double location = 0.3;
	/**
	 * Makes the resize listener apply the divider location only once.
	 */
	private boolean isShown = false;
	/**
	 * True while the editor is replaced by an html view or showing search results, so back and
	 * selectOnTree know to restore the editor's scroll pane.
	 */
	private boolean inHTML = false;
	/**
	 * While true, back returns to previousPage instead of stepping through history.
	 */
	private boolean inFullTextSearch = false;
	/**
	 * Page shown before the search results were built; back returns to it.
	 */
	private URL previousPage = null;
	private URL openChapterIcon = null;
	private URL closedChapterIcon = null;
	private URL articleIcon = null;
	private URL searchIcon = null;
	private URL glossaryIcon = null;
	private URL homeIcon = null;
	private URL forwardIcon = null;
	private URL backwardIcon = null;
	private SwingContextHelp contextHelp = null;
	private final NavigationHistory history = new NavigationHistory();
	private ArticlesTreeCellRenderer  treeRenderer = new DefaultArticlesTreeCellRenderer();
	
	/**
	 * Loads the default button and search icons from resources beside this class; chapter and
	 * article icons stay null until set.
	 */
	public SwingHelpContentViewer(){
		searchIcon = SwingHelpContentViewer.class.getResource("search-icon.png");
		glossaryIcon= SwingHelpContentViewer.class.getResource("star.png");
		homeIcon = SwingHelpContentViewer.class.getResource("home-icon.png");
		forwardIcon = SwingHelpContentViewer.class.getResource("forward.png");
		backwardIcon = SwingHelpContentViewer.class.getResource("back.png");
	}	
	

	@Override
	public void installModel(ArticlesModel model) throws IOException{
		this.model = model;
			if(editor == null) {
				create();
			}else{
				update();
			}
	}
	
	/**
	 * The system uses one of two possible implementations for loading html.  One requires
	 * JavaFX and one is native to Swing.   By default we use JavaFX.
	 * 
	 *   This parameter can be use to switch from JavaFX to Swing.
	 *   
	 *   IMPORTANT:  If this is called, it must be called before the html engine
	 *   is initialized in order to have an effect.
	 * 
	 */
	public void setLoadHTMLInSwing(boolean htmlInSwing){
		// Once an html view exists, the engine choice is fixed and the call is ignored.
		if (!htmlEngineInitialized){
			this.htmlInSwing = htmlInSwing;
		}
	}
	
	
	@Override
	public void setDividerLocation(double location){
		// Read only on the first resize and on each update, so a later change shows only then.
		this.location = location;
	}
	
	@Override
	public void setSearchTextHint(String hintText){
		// Read only when createAutoComplete first builds the search field, so it must be set
		// before installModel or getAutoComplete.
		this.hintText = hintText;
	}
	
	@Override
	public void setFullSearchText(String text){
		this.fullTextSearchText = text;
	}
	
	@Override
	public void setSearchTextIcon(URL url){
		searchIcon = url;
	}
	
	@Override
	public void setExpandedChapterIcon(URL url){
		openChapterIcon = url;
	}
	
	@Override
	public void setClosedChapterIcon(URL url){
		closedChapterIcon = url;
	}
	
	@Override
	public void setContextHelpIcon(URL url){
		// Creates the context help on first use, passing whatever model is installed at that
		// moment.
		getSwingContextHelp();
		contextHelp.setContextHelpIcon(url);
	}
	
	@Override
	public void setContextHelpPointerImage(URL url){
		getSwingContextHelp();
		contextHelp.setContextHelpPointerImage(url);
	}
	
	private void getSwingContextHelp(){
		if (contextHelp == null){
			contextHelp = new SwingContextHelp(this, model);
		}
	}
	
	@Override
	public void setArticleIcon(URL url){
		articleIcon = url;
	}
	
	@Override
	public void setIcon(String buttonID, URL url){
		// Icons are read in create, so changes after the first installModel do not reach the
		// buttons; unknown IDs are ignored.
		if (buttonID.equals(ICON_GLOSSARY)){
			glossaryIcon = url;
		}else if(buttonID.equals(ICON_HOME)){
			homeIcon = url;
		}else if (buttonID.equals(ICON_FORWARD)){
			forwardIcon = url;
		}else if (buttonID.equals(ICON_BACKWARD)){
			backwardIcon = url;
		}
	}
	
	/**
	 * Set the renderer for the articles tree.
	 * 
	 * @param treeRenderer
	 */
	public void setArticlesTreeCellRenderer(ArticlesTreeCellRenderer treeRenderer){
		// Icons are pushed into the renderer on each createTree, so a renderer set before
		// installModel or before a later update is used.
		this.treeRenderer = treeRenderer;
	}
	
	/**
	 * Runs only once; later calls keep the existing field, dictionary and listeners. The full-text
	 * entry is added only if the model supported it when this first ran.
	 */
	private void createAutoComplete(){
		if(autoComplete == null){
			// The search field must exist before create, which sizes it against the home button.
			tf = new SearchField(hintText,new ImageIcon(searchIcon), 20);
			autoComplete = new JAutoComplete(tf);
		if(model.hasFullTextSearch()){
			autoComplete.addAdditionalSearchText(fullTextSearchText);
		}
		autoComplete.addAutoCompleteListener(new AutoCompleteListener(){

			@Override
			public void autoCompletePerformed(AutoCompleteEvent event) {
				// Any item that is not an ArticleItem is cast to TitleItem.
				AutoCompleteDictionary.Item item = event.getItem();
				if(item instanceof ArticleItem){
					ArticleItem aitem = (ArticleItem)event.getItem();
					applyArticleLink(aitem.getArticle());
				}else{
					TitleItem titem = (TitleItem)event.getItem();
					applyArticleTitleLink(titem.getArticle(), titem.getID());
				}
			}});
		if(model.hasFullTextSearch()){
			autoComplete.addSearchTextListener(new AdditionalSearchListener(){

				@Override
				public void searchTextPerformed(AdditionalSearchEvent event) {
					applyFullTextSearchLink(event.getText());
				}});
			}
		}	
	}
	
	/**
	 * Adds every article under "Articles" and each of its titles, a name-to-id map, under
	 * "Titles"; an article with titles {Intro -> intro1} adds one ArticleItem and one TitleItem.
	 * The two categories must be added first, as create and update do.
	 */
	private void setupAutoComplete(){
		Iterator<Article> it = model.getArticles().values().iterator();
		while(it.hasNext()){
			Article article = it.next();
			autoComplete.addToDictionary("Articles",new ArticleItem(article));
			Map<String,String> titles = article.getTitles();
			Iterator<String> it2 = titles.keySet().iterator();
			while(it2.hasNext()){
				String titleName = it2.next();
				String titleID = titles.get(titleName);
				autoComplete.addToDictionary("Titles",new TitleItem(article, titleName, titleID));
			}
		}
	}
	
	private ImageIcon getIcon(URL url){
		return new ImageIcon(url);
	}
	
	/**
	 * Shows the index page again, clears pending title and anchor, replaces the tree and refills
	 * the dictionary; history, buttons and the glossary button from create are kept.
	 */
	private void update() throws IOException{
		currentArticle = model.getIndex();
		currentTitle = null;
		waitForRef = null;
		URL url = currentArticle.getURL();
		editor.setPage(url);
		previousPage = url; 
		createTree();
    	// createTree made a new JTree, so the left side gets a new scroll pane around it.
    	splitPane.setTopComponent(new JScrollPane(articlesTree)); 
		splitPane.setDividerLocation(location);
		splitPane.setResizeWeight(0);
		autoComplete.resetDictionary();
		autoComplete.addCategory("Articles");
		autoComplete.addCategory("Titles");
		setupAutoComplete();
	}
	
	private void setFullTextSearch(){
			// A fresh kit is kept in editorKit so applyFullTextSearchLink can create documents
			// with it; it is installed before setPage so the first page is parsed by it.
			editorKit = new HTMLEditorKit();
			editor.setEditorKit(editorKit);
	        editorKit.getStyleSheet().importStyleSheet(model.getStyleSheet());
	}
	
	/**
	 * Builds the whole component tree once; it ends by wiring the "page" listener and hyperlink
	 * listener that drive later navigation.
	 */
	private void create() throws IOException{
		currentArticle = model.getIndex();
		URL url = currentArticle.getURL();
		editor = new JEditorPane();
		if(model.hasFullTextSearch()){
			setFullTextSearch();
		}
		editor.setPage(url);
		editor.setContentType("text/html");
		rootPane = new JPanel();
		rootPane.setLayout(new BorderLayout());
		scrollpane = new JScrollPane(editor);
		rootPane.add(scrollpane, BorderLayout.CENTER);
		helpComponent = new JPanel();
		helpComponent.setLayout(new BoxLayout(helpComponent, BoxLayout.Y_AXIS));
		helpComponent.add(Box.createVerticalStrut(5));
		// Must run before the field is sized against the home button below.
		createAutoComplete();
		home = new JButton(getIcon(homeIcon));
		home.setContentAreaFilled(false);
		home.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				applyArticleLink(model.getIndex());
			}
			
		});
		back = new JButton(getIcon(backwardIcon));
		back.setContentAreaFilled(false);
		back.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				back();
			}
			
		});
		// Back and forward stay disabled until addVisited or a history step enables them.
		back.setEnabled(false);
		forward  = new JButton(getIcon(forwardIcon));
		forward.setContentAreaFilled(false);
		forward.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				forward();
			}
			
		});
		if(model.hasGlossary()){
			glossary = new JButton(getIcon(glossaryIcon));
			glossary.setContentAreaFilled(false);
			glossary.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent e) {
					applyArticleLink(model.getGlossary());
				}
				
			});
		}
		// Caps the search field at its preferred width and the button height so the BoxLayout row
		// does not stretch it.
		Dimension size = new Dimension(tf.getPreferredSize().width, home.getPreferredSize().height);
		tf.setMaximumSize(size);
		forward.setEnabled(false);

		tfpanel = new JPanel();
		tfpanel.setLayout(new BoxLayout(tfpanel, BoxLayout.X_AXIS));
		tfpanel.add(Box.createHorizontalStrut(5));
		tfpanel.add(home);
		tfpanel.add(Box.createHorizontalStrut(5));
		tfpanel.add(back);
		tfpanel.add(Box.createHorizontalStrut(5));
		tfpanel.add(forward);
		if (glossary != null){
			tfpanel.add(Box.createHorizontalStrut(5));
			tfpanel.add(glossary);
		}		
		tfpanel.add(Box.createHorizontalStrut(5));
		tfpanel.add(tf);
		tfpanel.add(Box.createHorizontalStrut(50));
		tfpanel.add(Box.createHorizontalGlue());
		helpComponent.add(tfpanel);
		helpComponent.add(Box.createVerticalStrut(5));
		createTree();
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    	splitPane.setTopComponent(new JScrollPane(articlesTree)); 
    	JPanel rightPanel = new JPanel();
    	rightPanel.setLayout(new BorderLayout());
    	rightPanel.add(rootPane, BorderLayout.CENTER);
    	splitPane.setBottomComponent(rightPanel);
    	// The split pane has no size before it is shown, so the proportional divider location is
    	// applied on the first resize instead.
    	splitPane.addComponentListener(new ComponentAdapter(){

			@Override
			public void componentResized(ComponentEvent e) {
				// apply the divider location once, on the first resize
				if (!isShown){
					isShown = true;
					splitPane.setDividerLocation(location);
					splitPane.setResizeWeight(0);
				}
			}
    		
    	});
    	JPanel splitBox = new JPanel();
    	splitBox.setLayout(new BorderLayout());
    	splitBox.add(splitPane);
    	helpComponent.add(splitBox);
    	helpComponent.add(Box.createVerticalStrut(5));
        helpComponent.add(Box.createVerticalGlue());
	
		// Categories must exist before setupAutoComplete adds items to them.
		autoComplete.addCategory("Articles");
		autoComplete.addCategory("Titles");
		setupAutoComplete();
        // The "page" property changes when a page set by setPage has loaded, which is when a
        // deferred anchor in waitForRef can be scrolled to.
        editor.addPropertyChangeListener("page", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				pageLoaded();
			}});
        // The cast holds because the content type was set to text/html.
        HTMLEditorKit kit = (HTMLEditorKit)editor.getEditorKit();
        kit.getStyleSheet().importStyleSheet(model.getStyleSheet());
        editor.setEditable(false);
        editor.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                   applyLink(e);
                }
            }
        });
	}
	
	/**
	 * Restores the editor view if an html view is shown, then picks the target: the page under the
	 * search results, or the history entry before the current page.
	 */
	private void back(){
		if (inHTML){
			if (htmlInSwing){
				rootPane.remove(swingHTMLScrollpane);
			}else if (jfxHTMLPanel != null){
				rootPane.remove(jfxHTMLPanel);
			}
			rootPane.add(scrollpane , BorderLayout.CENTER);
			rootPane.revalidate();
			rootPane.repaint();
			inHTML = false;
		}
		URL url = null;
		if (inFullTextSearch){
			url = previousPage;
			inFullTextSearch = false;
			// Cleared so goTo's identity check does not skip reloading the page that was under the
			// results.
			currentArticle = null;
		}else{
			// The page currently shown is passed to history.back, so forward can return to it.
			url = history.back(editor.getPage());
		}
		// Buttons change and navigation happens only when there is somewhere to go.
		if(url != null){
			back.setEnabled(history.hasPrevious());
			forward.setEnabled(history.hasNext());
			goTo(url);
		}
	}
	
	private void forward(){
		// goTo does not add to history, so stepping forward does not clear the forward entries.
		URL url = history.forward();
		if (url != null){
			back.setEnabled(history.hasPrevious());
			forward.setEnabled(history.hasNext());
			goTo(url);
		}
	}
	/**
	 * Builds a new JTree each time, either a flat "Articles" root or the chapter hierarchy; the
	 * selection listener and expanding the root row are applied in both cases.
	 */
	private void createTree(){
		if (!model.hasChapters()){
			
		// no chapters: list all articles under a single root node
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Articles");
		articlesTree = new JTree(root);
		treeRenderer.setArticleIcon(articleIcon);
		treeRenderer.setExpandedChapterIcon(openChapterIcon);
		treeRenderer.setClosedChapterIcon(closedChapterIcon);
		articlesTree.setCellRenderer(treeRenderer);
		Iterator<Article> it = model.getArticles().values().iterator();
		while(it.hasNext()){
			Article article = it.next();
			ArticleObject o = new ArticleObject(article);
			root.add(new DefaultMutableTreeNode(o));
		}
		}else{
			createChapters();
		}
		articlesTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		articlesTree.addTreeSelectionListener(new TreeSelectionListener(){

			@Override
			public void valueChanged(TreeSelectionEvent e) {
				selectOnTree();
			}
		});
		articlesTree.expandRow(0);
	}
	private void createChapters(){
		// createChapter with a null parent returns the root node itself.
		Chapter chapter = model.getRootChapter();
		DefaultMutableTreeNode root = createChapter(null, chapter);
		articlesTree = new JTree(root);
		treeRenderer.setArticleIcon(articleIcon);
		treeRenderer.setExpandedChapterIcon(openChapterIcon);
		treeRenderer.setClosedChapterIcon(closedChapterIcon);
		articlesTree.setCellRenderer(treeRenderer);	
	}
	
	/**
	 * Depth-first: subchapters are added before the chapter's own articles, so a chapter with
	 * subchapter A and article X shows A first, then X.
	 */
	private DefaultMutableTreeNode createChapter(DefaultMutableTreeNode parentNode, Chapter chapter){
		DefaultMutableTreeNode chapterNode = new DefaultMutableTreeNode(chapter.getName());
		if(parentNode != null){
			parentNode.add(chapterNode);
		}
		Iterator<Chapter> it = chapter.getChapters().iterator();
		while(it.hasNext()){
			Chapter subchapter = it.next();
			createChapter(chapterNode, subchapter);
		}
		Iterator<Article> it2 = chapter.getArticles().iterator();
		while(it2.hasNext()){
			Article article = it2.next();
			ArticleObject o = new ArticleObject(article);
			chapterNode.add(new DefaultMutableTreeNode(o));
		}
		return chapterNode;
	}
	
	private void selectOnTree(){
		// Null when the selection is cleared; chapter nodes hold a plain name and are skipped
		// below.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)articlesTree.getLastSelectedPathComponent();
		if(node == null){
			return;
		}
		Object o = node.getUserObject();
		if (o instanceof ArticleObject){
			ArticleObject ao = (ArticleObject)o;
			Article article = ao.getArticle();
			if (inHTML){
				if (htmlInSwing){
					rootPane.remove(swingHTMLScrollpane);
				}else if (jfxHTMLPanel != null){
					rootPane.remove(jfxHTMLPanel);
				}
				rootPane.add(scrollpane , BorderLayout.CENTER);
				rootPane.revalidate();
				rootPane.repaint();
				inHTML = false;
			}
			applyArticleLink(article);
		}
	}
	
	/**
	 * False for null, so callers can pass a link's URL unchecked.
	 */
	private boolean isHTTP(URL url){
		if (url == null) return false;
		String protocol = url.getProtocol();
		return protocol.equals("http") || protocol.equals("https");
	}
	
	/**
	 * Navigates unless the article is the current one and currentTitle already equals title; the
	 * same article with a new title only scrolls, while a different article is loaded and the
	 * scroll is deferred through waitForRef.
	 */
	private void applyArticleTitleLink(Article article, String title){
		waitForRef = null;
if((article != currentArticle) || ((currentTitle == null) || (currentTitle != null && !currentTitle.equals(title)))) {
		try{
			// Must be computed before currentArticle is overwritten below.
			boolean isDifferent = article != currentArticle;
			URL url = article.getURL();
			addVisited();
			editor.setPage(url);
			currentArticle = article;
			currentTitle = title;
			if(isDifferent){
				// wait until the new article is loaded, then scroll.
				scrollToTitle(title);
				editor.setPage(url);
			}else{
				editor.scrollToReference(title);
			}
			
		}catch(IOException e){
			// ignore
		}
	    }	
	}
		
	/**
	 * Builds a results page in the editor: a heading with the escaped term and one list item per
	 * match linking to the article's URL. Reached only from the search listener, which is
	 * registered only when the model has full-text search, so editorKit is set.
	 */
	private void applyFullTextSearchLink(String term){
		waitForRef = null;
		currentTitle = null;
		try{
			// Saved before the document is replaced, so back can return here.
			previousPage = editor.getPage();
			inHTML = true;
			HTMLDocument doc = (HTMLDocument)editorKit.createDefaultDocument();
			editor.setDocument(doc);
			editorKit.insertHTML(doc, doc.getLength() , "<h1>Search Results for " + escapeHTML(term) + "</h1>", 0, 0, null);
			editorKit.insertHTML(doc, doc.getLength(), "<ul>", 0, 0, null);
			List<Article> articles = model.search(term);
	    	Iterator<Article> it = articles.iterator();
	    	while(it.hasNext()){
	    		Article article = it.next();
	    		String content = "<li><a href=" + "\"" + article.getURLAsString() + "\">" + article.getDescription() + "</a>:" + article.getHeader() + "</li>";
	    		editorKit.insertHTML(doc, doc.getLength(), content, 0, 0, null);
	    	}
	    	editorKit.insertHTML(doc, doc.getLength(), "</ul>", 0, 0, null);
	    	// The results are in the editor, so its scroll pane takes the place of any html view.
	    	rootPane.removeAll();
	    	rootPane.add(scrollpane, BorderLayout.CENTER);
	    	rootPane.revalidate();
	    	rootPane.repaint();
	    	// Enabled even with empty history so the results can always be left.
	    	back.setEnabled(true);
			inFullTextSearch = true;
		}catch(BadLocationException | IOException e){
			
		}
	}
	
	// escapes user text so it is shown as plain text in the results page
	private String escapeHTML(String text){
		// Ampersands are replaced first so the entities added by later replacements are not
		// escaped again; "a<b" becomes "a&lt;b".
		if (text == null) return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Does nothing when the article is already shown; otherwise records the current page and loads
	 * the new one.
	 */
	private void applyArticleLink(Article article){
		waitForRef = null;
		currentTitle = null;
		
		if((article != currentArticle)) {
			try{
			URL url = article.getURL();

			addVisited();
			editor.setPage(url);
			currentArticle = article;
			}catch(IOException e){
				
			}
	    }	
	}
	
	/**
	 * Records the page shown before navigating, so back returns to where the user came from.
	 */
	private void addVisited(){
		history.visit(editor.getPage());
		back.setEnabled(history.hasPrevious());
		forward.setEnabled(history.hasNext());
	}

	/**
	 * Lower-cases the path, so ".HTML" matches but ".htm" does not.
	 */
	private boolean isHTML(URL url){

		return url.getPath().toLowerCase().endsWith(".html");
	}
	
	/**
	 * A SCHEDULED state after a SUCCEEDED load means a new load has started from the shown page.
	 * When that location is an html file in a jar, it is reloaded through loadHTMLInJavaFX; other
	 * locations load as the engine does, and only a SUCCEEDED state calls pageLoaded.
	 */
	private void addLoadListener(final WebEngine theEngine) {
	    theEngine.getLoadWorker().stateProperty().addListener(
	        new ChangeListener<Worker.State>() {
	        	boolean succeeded = false;
	            @Override
	            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
	            	if (newValue == Worker.State.SUCCEEDED){
	            		succeeded = true;
	            	}else if (newValue == Worker.State.SCHEDULED && succeeded){
	            		succeeded = false;
	            		String urlS = theEngine.getLocation();
	            		try{
	            			URL url = new URL(urlS);
	            			boolean isJar = HelpUtilities.isJarProtocol(url);
	     					String ext = HelpUtilities.getFileExtension(url);
	    					boolean isHTML = false;
	    					if (ext != null){
	    						ext = ext.toLowerCase();
	    						isHTML = ext.equals("html");
	    					}
	     					if (isHTML && isJar){
	     						loadHTMLInJavaFX(url);
	     					}
	            		}catch(MalformedURLException e){
	            			
	            		}
	            		return;
	            	}else if (newValue != Worker.State.SUCCEEDED){
	            		return;
	            	}
	            	pageLoaded();
	            }
	        });
	}
	
	 /**
	  * Builds the Swing html view on first use and loads url into it, importing the stylesheet
	  * found for that url; the view swap runs later on the Swing event thread.
	  */
	 private void loadHTMLInSwing(URL url){
		 try{
		  if (htmlkit == null){
			swingHTMLEditor = new JEditorPane();
			swingHTMLEditor.setContentType("text/html");
			swingHTMLScrollpane = new JScrollPane(swingHTMLEditor);
			htmlkit = (HTMLEditorKit)swingHTMLEditor.getEditorKit();
			swingHTMLEditor.setEditable(false);
			swingHTMLEditor.addHyperlinkListener(new HyperlinkListener() {
				@Override
				public void hyperlinkUpdate(HyperlinkEvent e) {
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					 	applyHTMLLink(e);
					}
				 }
				 });
		 }
		 url = HelpUtilities.normalize(url);
		 URL styleSheet = HelpUtilities.getStyleSheet(url);
		 if (styleSheet != null){
			 htmlkit.getStyleSheet().importStyleSheet(styleSheet); 
		 }
		 swingHTMLEditor.setPage(url);
		 SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				rootPane.remove(scrollpane);
				rootPane.add(swingHTMLScrollpane , BorderLayout.CENTER);
				rootPane.revalidate();
				rootPane.repaint();
			}});
		 }catch(IOException e){
			 
		 }
	 }
	 
	 
	 /**
	  * Runs on the JavaFX thread, called through Platform.runLater or the load listener;
	  * jfxHTMLPanel must already exist, as applyLink ensures. If the WebView cannot be created,
	  * the Swing html view is used from then on.
	  */
	 private void loadHTMLInJavaFX(URL url){
		 if (jfxEngine == null){
		   try{
		    WebView  browser = new WebView();
		    jfxEngine = browser.getEngine();
		    Scene scene = new Scene(browser,100,100);
		    jfxHTMLPanel.setScene(scene);
		    addLoadListener(jfxEngine);
		   }catch(UnsatisfiedLinkError e){
		     htmlInSwing = true;
		     loadHTMLInSwing(url);
		   }
	     }
		
		  if(jfxEngine != null){
		 url = HelpUtilities.normalize(url);
		 // On runtimes below the version this check names, the page's stylesheet is set as the
		 // user stylesheet.
		 if (!HelpUtilities.isAtLeastVersion("1.8.0_102")){
		   URL styleSheet = HelpUtilities.getStyleSheet(url);
		   if(styleSheet != null){
		     jfxEngine.setUserStyleSheetLocation(styleSheet.toString());
		   }
		  }
		  jfxEngine.load(url.toString());
		  // The engine is loaded on the JavaFX thread, but rootPane is Swing, so the swap goes to
		  // the Swing event thread.
		  SwingUtilities.invokeLater(new Runnable(){
			  
			@Override
			public void run() {
				 rootPane.remove(scrollpane);
				 rootPane.add(jfxHTMLPanel , BorderLayout.CENTER);
				 rootPane.revalidate();
				 rootPane.repaint();
			}});
	    }
	 }
	
	/**
	 * Handles links clicked in the Swing html view: http(s) and outside links go to the desktop
	 * browser, relative .html links load in the same view, and other relative links are ignored.
	 */
	private void applyHTMLLink(HyperlinkEvent e){
		URL url = e.getURL();
		if(isHTTP(url)){
			try {
				if (Desktop.isDesktopSupported()) {
					Desktop.getDesktop().browse(url.toURI());
				}
			} catch (IOException | URISyntaxException e1) {
			}
		}else{
		if(url != null){
			if(HelpUtilities.isRelative(model.getBaseURL(), url)){
				try{
					if(isHTML(url)){
						 swingHTMLEditor.setPage(url);
					}
				}catch(IOException e1){
					
				}
			}else{
				try {
					if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().browse(url.toURI());
					}
				} catch (IOException | URISyntaxException e1) {
				}
			}
		}
		}
	}
	
	/**
	 * Handles links clicked in the article editor: article URLs load in the editor with the anchor
	 * from the description, relative non-article .html URLs open in an html view, other relative
	 * URLs load in the editor, and the rest open in the desktop browser.
	 */
	private void applyLink(HyperlinkEvent e){
		waitForRef = null;
		URL url = e.getURL();
		if (isHTTP(url)) {
			try {
				if (Desktop.isDesktopSupported()) {
					Desktop.getDesktop().browse(url.toURI());
				}
			} catch (IOException | URISyntaxException e1) {
			}
		} else {
			if (url != null) {
			    Article article = model.getArticle(url);
			    String desc  = e.getDescription();
					if (article != null) {
						if (article != currentArticle) {
							try {
							    currentTitle = null;
							    addVisited();
								editor.setPage(article.getURL());
							    currentArticle = article;
								// The new page is still loading, so the anchor is stored for
								// pageLoaded.
								scroll(desc,true);
							} catch (IOException e1) {
								// ignore
							}
						} else {
							// we are in the same article, so we need to scroll.
							scroll(desc,false);
						}
					} else {
						// Is the url for this system
						if (HelpUtilities.isRelative(model.getBaseURL(), url)) {
							try {
								// article is null here, so the next article link always reloads.
								currentArticle = article;
								currentTitle = null;
								addVisited();
								if (isHTML(url)) {
									if(htmlInSwing){
										loadHTMLInSwing(url);
										htmlEngineInitialized = true;
									}else{
									  // The JFXPanel is created once, and setImplicitExit(false)
									  // keeps the JavaFX runtime alive after its windows close.
									  if(jfxEngine == null){
										jfxHTMLPanel = new JFXPanel();
										htmlEngineInitialized = true;
										Platform.setImplicitExit(false);
									  }
									  // WebView work must run on the JavaFX thread.
									  Platform.runLater(new Runnable() {
										@Override
										public void run() {
											loadHTMLInJavaFX(url);
										}
									 });
									}
									inHTML = true;
								} else {
									editor.setPage(url);
								}
							} catch (IOException e1) {
								// ignore, page not found or some other problem.
							}
						} else {
							// the link is outside this system, open it in the desktop browser
							try {
								if (Desktop.isDesktopSupported()) {
									Desktop.getDesktop().browse(url.toURI());
								}
							} catch (IOException | URISyntaxException e1) {
							}
						}
					}
				}
			}
	}

		
	/**
	 * Used by back and forward, so it adds nothing to history; URLs that are not articles, or the
	 * article already shown, leave the editor unchanged.
	 */
	private void goTo(URL url){
		inFullTextSearch = false;
		Article article = model.getArticle(url);
		if((article != null) && (article != currentArticle)) {
			try{
			currentTitle = null;
			editor.setPage(article.getURL());
			currentArticle = article;
			}catch(IOException e){

			}
		}		
	}
	
	/**
	 * Runs after each page load; the reference is used once and then cleared.
	 */
	private void pageLoaded(){
		if (waitForRef != null){
			editor.scrollToReference(waitForRef);
			waitForRef = null;
		}
	}
	
	private void scrollToTitle(String title){
		waitForRef = title;

	}
			
	/**
	 * Uses the text after the first '#': "page.html#setup" gives "setup", while a trailing '#' or
	 * no '#' does nothing. A new page defers the scroll; the current page scrolls at once.
	 */
	private void scroll(String desc, boolean isNewPage){
		if(desc != null){
		 	if (desc.indexOf('#') != -1){
		 		int index = desc.indexOf('#');
		   		if (index < desc.length() - 1){
		   			desc = desc.substring(index + 1);
			   		if (isNewPage){
			   			waitForRef = desc;
			   		}else{
			     		editor.scrollToReference(desc);
			   		}
		   		}
		   }
		}
	}
	
	/**
	 * @return a NavigationHistory
	 */
	@Override
	public NavigationHistory getHistory(){
		return history;
	}
	
	/**
	 * @return  an AutoComplete Object
	 */
	@Override
	public AutoComplete getAutoComplete(){
		// Builds the search field if needed; it reads the model, so installModel must have run
		// first.
		createAutoComplete();
		return autoComplete;
	}
	
	/**
	 * 
	 * @return help a JComponent for display
	 */
	@Override
	public JComponent getHelpComponent(){
		return helpComponent;
	}

	/**
	 * @param  owner a Swing Window
	 * @param  title a String title
	 * @param  width an integer width  in pixel
	 * @param  height an integer height in pixel
	 *  
	 * @return a JDialog
	 */
	@Override
	public JDialog getHelpWindow(Window owner, String title, int width, int height){
		// Creates the dialog once; later calls return it and ignore the arguments, and before
		// installModel this returns null.
		if(helpComponent != null && helpDialog == null){
		helpDialog = new JDialog(owner);
		helpDialog.setTitle(title);
		Container cont = helpDialog.getContentPane();
		cont.setLayout(new BorderLayout());
		cont.add(helpComponent,BorderLayout.CENTER);
		helpDialog.setSize(width, height);
		}
		return helpDialog;
	}
	
	/**
	 * @param helpID the help identifier for the HelpRef so that context help can be
	 *               called on the component
	 * @param component the component to register the context help on 
	 */
	@Override
	public boolean registerContextHelp(String helpID, JComponent component){
		getSwingContextHelp();
		return contextHelp.installContextHelp(helpID, component);
	}
	
	/**
	 * Registers a window with the context help.
	 * 
	 * @param window the window to register for the context help.
	 */
	
	@Override
	public void registerContextHelpWindow(Window window){
		getSwingContextHelp();
		contextHelp.addContextHelpWindow(window);
	}
	
	/**
	 * @return a JButton for the context help.
	 */
	@Override
	public JButton createContextHelpButton(){
		getSwingContextHelp();
		return contextHelp.createContextHelpButton();
	}

	@Override
	public void showHelpDialog(JComponent relativeTo) {
		// Acts only when the help component sits in a hidden window; a window already shown is
		// neither moved nor shown again.
		Window window = SwingUtilities.getWindowAncestor(helpComponent);
		if (window != null && !window.isVisible()){
          if (relativeTo != null && relativeTo.isShowing()){
			    window.setLocation(relativeTo.getLocationOnScreen());
		   }
		 window.setVisible(true);		  
	   }
	}

	@Override
	public void showHelpDialog(int x, int y) {
		// As above, but the hidden window is placed at the given screen point.
		Window window = SwingUtilities.getWindowAncestor(helpComponent);
		if (window != null && !window.isVisible()){
          window.setLocation(x, y);
		  window.setVisible(true);		  
	   }
	}
	
	/**
	 * Unknown IDs do nothing; a known ID opens its article, scrolling to its title when it has
	 * one, whether or not the window was already visible.
	 */
	@Override
	public void showHelpTopic(String helpID, JComponent relativeTo){
		Window window = SwingUtilities.getWindowAncestor(helpComponent);
		HelpRef helpRef = model.getHelpRef(helpID);
		if(helpRef != null){
			if (window != null && !window.isVisible()){
	          if (relativeTo != null && relativeTo.isShowing()){
				    window.setLocation(relativeTo.getLocationOnScreen());
			   }
	          window.setVisible(true);	
			}
			Article article = helpRef.getArticle();
			if (helpRef.getTitle() != null){
				applyArticleTitleLink(article, helpRef.getTitle());
			}else{
				applyArticleLink(article);
			}
		}
	}
	
}
