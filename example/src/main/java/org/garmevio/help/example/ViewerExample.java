/*
 * Opens a help archive in a Swing window with three controls: a button that shows the help dialog,
 * a context help button, and a text field that carries help for one help ID. All setup runs on the
 * event dispatch thread through invokeAndWait. The factory is created and installed into the
 * viewer before the viewer's window and registrations are used. Any failure prints its stack trace
 * and exits with status 1.
 */
package org.garmevio.help.example;

import java.awt.FlowLayout;
import java.io.File;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.garmevio.help.JavaHelpFactory;
import org.garmevio.help.gui.swing.SwingHelpContentViewer;

/**
 * Opens a help archive in a window: a button shows the help dialog, the context help button
 * follows, and a text field is registered for the help ID given.
 * Arguments: help archive, help ID.
 */
public class ViewerExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ViewerExample <help archive> <help ID>");
            System.exit(2);
        }
        // The path is turned into a file URL before the Swing task, because the factory takes a
        // URL.
        URL archive = new File(args[0]).toURI().toURL();
        SwingUtilities.invokeAndWait(() -> {
            try {
                JavaHelpFactory factory = new JavaHelpFactory(archive);
                factory.create();
                SwingHelpContentViewer viewer = new SwingHelpContentViewer();
                factory.install(viewer);

                JFrame frame = new JFrame("Help example");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setLayout(new FlowLayout());
                JButton help = new JButton("Help");
                help.addActionListener(e -> viewer.showHelpDialog(help));
                frame.add(help);
                frame.add(viewer.createContextHelpButton());
                JTextField field = new JTextField("Context help on " + args[1], 20);
                frame.add(field);
                frame.pack();
                // Called with the frame as parent, the title Help and an 800 by 600 size, after
                // pack; the returned window is not kept.
                viewer.getHelpWindow(frame, "Help", 800, 600);
                // An unknown ID only prints a message, and the frame is still shown.
                if (!viewer.registerContextHelp(args[1], field)) {
                    System.out.println("Unknown help ID: " + args[1]);
                }
                frame.setVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        });
    }
}
