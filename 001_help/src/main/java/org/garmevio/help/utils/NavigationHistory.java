package org.garmevio.help.utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/*
 * The pages left while navigating, walked by the back and forward buttons.
 */

public class NavigationHistory {

	private final List<URL> pages = new ArrayList<URL>();
	/**
	 * The index of the page shown; pages.size() while it is not in the list, after a visit.
	 */
	private int current = 0;

	/**
	 * Records the page being left. Pages that forward could have reached are dropped.
	 */
	public void visit(URL page) {
		if(page != null) {
			while(pages.size() > current) {
				pages.remove(pages.size() - 1);
			}
			pages.add(page);
			current = pages.size();
		}
	}

	public boolean hasPrevious() {
		return current > 0;
	}

	public boolean hasNext() {
		return current < pages.size() - 1;
	}

	/**
	 * The page to go back to, or null when there is none. The page shown, when given and not yet
	 * in the list, is kept so that forward can come back to it.
	 */
	public URL back(URL shown) {
		if(!hasPrevious()) {
			return null;
		}
		if(current == pages.size() && shown != null) {
			pages.add(shown);
		}
		current--;
		return pages.get(current);
	}

	/**
	 * The page to go forward to, or null when there is none.
	 */
	public URL forward() {
		if(!hasNext()) {
			return null;
		}
		current++;
		return pages.get(current);
	}
}
