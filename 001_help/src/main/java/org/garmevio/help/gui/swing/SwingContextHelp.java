/*
 * Provides context help: components are tagged with a help ID, and a help button switches every
 * registered window to a help cursor until the user picks a component, whose topic is then shown.
 * The button's action runs on the event dispatch thread and pumps the system event queue itself
 * until a left click, right click or Escape ends help mode. The windows map holds each window's
 * previous cursor between startHelp and endHelp.
 */
package org.garmevio.help.gui.swing;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.garmevio.help.HelpContentViewer;
import org.garmevio.help.model.ArticlesModel;

class SwingContextHelp {

    /**
     * Optional image URLs; when null, resources bundled next to SwingHelpContentViewer are used.
     */
    private URL contextHelpIcon = null;
    private URL contextHelpPointerImage = null;
    /**
     * Built on first use and then reused, so a pointer image set after that has no effect.
     */
    private Cursor cursor = null;

    private final ArticlesModel model;
    private final SwingHelpContentViewer viewer;
    private final Map<Window, WindowWrapper> windows = new HashMap<Window, WindowWrapper>();

    SwingContextHelp(SwingHelpContentViewer viewer, ArticlesModel model) {
        this.viewer = viewer;
        this.model = model;
    }

    void setContextHelpIcon(URL url) {
        this.contextHelpIcon = url;
    }

    void setContextHelpPointerImage(URL url) {
        this.contextHelpPointerImage = url;
    }

    void addContextHelpWindow(final Window window) {
        if(window != null && !windows.containsKey(window)) {
            windows.put(window, new WindowWrapper(window));
        }
    }

    private ImageIcon getIcon(String path) {
        return new ImageIcon(SwingHelpContentViewer.class.getResource(path));
    }

    private void startHelp(final JButton button) {

        if(cursor == null) {
            Image img;
            if(contextHelpPointerImage != null) {
                ImageIcon icon = new ImageIcon(contextHelpPointerImage);
                img = icon.getImage();
            } else {
                img = getIcon("helpCursor.png").getImage();
            }
            cursor = Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(0, 0),
                    "HelpCursor");
        }

        // Saves each window's current cursor before replacing it, so endHelp can restore it.
        for(WindowWrapper wrapper : windows.values()) {
            wrapper.cursor = wrapper.window.getCursor();
            wrapper.window.setCursor(cursor);
        }

        // Blocks until help mode ends, because the loop pumps events itself.
        applyMouseEventLoop(button);
    }

    /**
     * A JMenu without its own help ID is clicked open and the loop runs again, so the user can
     * pick an entry inside it; each such menu adds one level of recursion. A null event, from a
     * cancel or no queue, only restores the cursors.
     */
    private void applyMouseEventLoop(final JButton button) {

        MouseEvent event = getMouseEvent();
        if(event != null) {
            JComponent comp = getComponentAt(event.getSource(), event.getX(), event.getY());
            if(comp instanceof JMenu) {
                Object prop = comp.getClientProperty(HelpContentViewer.HELP_CLIENT_PROPERTY);
                if(prop != null) {
                    endHelp(comp, button);
                } else {
                    // open the menu and wait for a click on one of its entries
                    JMenu menu = (JMenu) comp;
                    menu.doClick();
                    applyMouseEventLoop(button);
                }
            } else {
                endHelp(comp, button);
            }

        } else {
            endHelp(null, null);
        }
    }

    /**
     * Finds the deepest JComponent under (x, y), relative to parent. A JRootPane hit is searched
     * again through its layered pane, with the point shifted by that pane's bounds. If nothing
     * deeper is hit, the parent itself is returned.
     */
    private JComponent getComponentAt(Object parent, int x, int y) {

        if(parent instanceof Container) {
            Container cont = (Container)parent;
            JComponent child = getComponent(cont, cont.getWidth(), cont.getHeight(), x, y);
            if(child != null && child != cont) {
                if(child instanceof JRootPane) {
                    JLayeredPane lp = ((JRootPane)child).getLayeredPane();
                    Rectangle b = lp.getBounds();
                    child = getComponentAt(lp, x - b.x, y - b.y);
                }
                if(child != null) {
                    return child;
                }
            }
        }
        return (JComponent)parent;
    }

    /**
     * Walks the children in index order and recurses into containers with the point shifted into
     * each child's coordinates; the first visible hit wins. For example, a point (50, 30) over a
     * child at (40, 20) is checked at (10, 10) inside it. Returns null when the point is outside
     * width by height or cont is hidden.
     */
    private JComponent getComponent(Container cont, int width, int height, int x, int y) {

        // Holds the AWT tree lock so the child list can't change during the walk.
        synchronized(cont.getTreeLock()) {
            if (x < 0 || x >= width || y < 0 || y >= height || ! cont.isVisible()) {
                return null;
            }

            Component[] component = cont.getComponents();
            Component comp;
            Rectangle rect;
            int xToCheck;
            int yToCheck;

            int ncomponents = cont.getComponentCount();
            for (int i = 0 ; i < ncomponents ; i++) {
                comp = component[i];
                rect = null;

                if (comp != null && comp instanceof JComponent) {
                    if(rect == null || rect.width == 0 || rect.height == 0) {
                        rect = comp.getBounds();
                    }

                    if(comp instanceof Container) {
                        comp = getComponent((Container) comp, rect.width, rect.height, x - rect.x,
                                y - rect.y);
                    } else {
                        xToCheck = x - rect.x;
                        yToCheck = y - rect.y;
                        comp = comp.getComponentAt(xToCheck, yToCheck);
                    }

                    if (comp != null && comp.isVisible()) {
                        return (JComponent)comp;
                    }
                }
            }
            return (JComponent)cont;
        }
    }

    private void endHelp(JComponent comp, JButton button) {

        // Runs on every exit, including a cancel, so no window keeps the help cursor.
        for(WindowWrapper wrapper : windows.values()) {
            wrapper.window.setCursor(wrapper.cursor);
        }

        if(comp != null) {
            Object prop = comp.getClientProperty(HelpContentViewer.HELP_CLIENT_PROPERTY);
            if(prop != null) {
                viewer.showHelpTopic(prop.toString(), button);
            }
        }
    }

    /**
     * Runs a private event loop only on the dispatch thread. Key events are swallowed and Escape
     * or a right click cancels. A left click that comes before any other mouse event is dispatched
     * normally. Any other mouse event is dropped and clears firstClick, after which the next left
     * click is consumed and returned. Events that are not key or mouse events are dispatched as
     * usual.
     */
    private MouseEvent getMouseEvent() {

        try {

            if(EventQueue.isDispatchThread()) {

                EventQueue eq = null;
                try {
                    eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
                } catch (Exception e) {
                    // nothing to do here...
                }

                if (eq == null) {
                    return null;
                }

                boolean firstClick = true;
                while(true) {
                    AWTEvent event = eq.getNextEvent();
                    if (event instanceof KeyEvent) {
                        KeyEvent e = (KeyEvent)event;
                        if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                            e.consume();
                            return null;
                        } else {
                            e.consume();
                        }

                    } else if (event instanceof MouseEvent) {
                        MouseEvent e = (MouseEvent)event;
                        int eID = e.getID();
                        if (eID == MouseEvent.MOUSE_CLICKED && SwingUtilities.isLeftMouseButton(e)) {
                            if(firstClick) {
                                dispatchEvent(event);
                            } else {
                                e.consume();
                                return e;
                            }

                        } else if(eID == MouseEvent.MOUSE_CLICKED && SwingUtilities.isRightMouseButton(e)) {
                            e.consume();
                            return null;
                        } else {
                            firstClick = false;
                        }
                    } else {
                        dispatchEvent(event);
                    }
                }
            }
        } catch (InterruptedException e) {
            // Nothing to do here.
        }
        return null;
    }

    private void dispatchEvent(final AWTEvent event) {
        Object src = event.getSource();

        // ActiveEvents dispatch themselves. Events whose source is not a Component are dropped.
        if (event instanceof ActiveEvent) {
            ((ActiveEvent)event).dispatch();
        } else if (src instanceof Component) {
            ((Component)src).dispatchEvent(event);
        }
    }

    /**
     * Tags the component only if the model knows the ID, and registers its window if it already
     * has one. A component with no window yet leaves its window unregistered, which
     * addContextHelpWindow can cover. Returns whether the ID was installed.
     */
    boolean installContextHelp(final String helpID, final JComponent component) {
        if(model.hasHelpRef(helpID)) {
            component.putClientProperty(HelpContentViewer.HELP_CLIENT_PROPERTY, helpID);
            Window ancestor = SwingUtilities.getWindowAncestor(component);
            if(ancestor != null && !windows.containsKey(ancestor)) {
                windows.put(ancestor, new WindowWrapper(ancestor));
            }
            return true;
        }
        return false;
    }

    /**
     * The button gets the bundled question-mark icon unless a custom icon URL was set, and it
     * passes itself to startHelp, which later hands it to showHelpTopic.
     */
    JButton createContextHelpButton() {
        ImageIcon icon;
        if(contextHelpIcon == null) {
            URL url = SwingHelpContentViewer.class.getResource("questionMark.png");
            icon = new ImageIcon(url);
        } else {
            icon = new ImageIcon(contextHelpIcon);
        }

        final JButton button = new JButton("", icon);
        button.setContentAreaFilled(false);

        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                startHelp(button);
            }
        });
        return button;
    }

    /**
     * The cursor field holds the window's own cursor only between startHelp and endHelp.
     */
    private static class WindowWrapper {

        private Window window = null;
        private Cursor cursor = null;

        private WindowWrapper(final Window frame) {
            super();
            this.window = frame;
        }
    }
}
