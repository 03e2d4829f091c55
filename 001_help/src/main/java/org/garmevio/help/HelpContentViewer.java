/*
 * Declares a help viewer over a component type C and a window type W. It receives the model built
 * by JavaHelpFactory through installModel, takes texts and icon URLs, exposes navigation history
 * and auto-completion, and links context help to components and windows.
 */
package org.garmevio.help;

import java.io.IOException;
import java.net.URL;

import org.garmevio.help.gui.autocomplete.AutoComplete;
import org.garmevio.help.model.ArticlesModel;
import org.garmevio.help.utils.NavigationHistory;

/*
 * A generic help content viewer.
 */


public interface HelpContentViewer<C, W> {

	String HELP_CLIENT_PROPERTY = "docGenHelpID";


	/**
	 * String constants in the form of the name argument that setIcon takes.
	 */
	String ICON_GLOSSARY = "glossary";
	String ICON_HOME = "home";
	String ICON_FORWARD = "forward";
	String ICON_BACKWARD = "backward";


	/**
	 * JavaHelpFactory.install passes its model here, null if create has not run.
	 */
	void installModel(ArticlesModel model) throws IOException;

	void setDividerLocation(double location);

	void setSearchTextHint(String hint);

	void setFullSearchText(String text);

	void setSearchTextIcon(URL url);

	void setExpandedChapterIcon(URL url);

	void setClosedChapterIcon(URL url);

	void setContextHelpIcon(URL url);

	void setContextHelpPointerImage(URL url);

	void setArticleIcon(URL url);

	void setIcon(String name, URL url);

	NavigationHistory getHistory();

	C getHelpComponent();

	W getHelpWindow(W parent, String title, int width, int height);

	AutoComplete getAutoComplete();

	boolean registerContextHelp(String id, C component);

	C createContextHelpButton();

	void registerContextHelpWindow(W window);

	void showHelpDialog(C component);

	void showHelpDialog(int x, int y);

	void showHelpTopic(String id, C component);
}
