/*
 * Runs a help generation action on a helpset archive from the command line, then prints each SAX
 * parse problem it reports and the path of JavaHelp.zip beside the output folder.
 */
package org.garmevio.help.example;

import java.io.File;
import java.util.List;

import org.garmevio.help.javahelp.action.HelpGenerationAction;
import org.xml.sax.SAXParseException;

/**
 * Converts a JavaHelp helpset archive into a help archive.
 * Arguments: helpset archive, helpset entry, output folder, and optionally the CSS entry.
 */
public class ConverterExample {

    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("usage: ConverterExample <helpset.jar> <helpset entry> <output folder> [css entry]");
            System.exit(2);
        }
        // Made absolute so that getParentFile at the end is not null for a bare name; for example,
        // out in /tmp prints /tmp/JavaHelp.zip.
        File dir = new File(args[2]).getAbsoluteFile();
        dir.mkdirs();
        String css = args.length > 3 ? args[3] : null;
        List<SAXParseException> problems = new HelpGenerationAction(new File(args[0]), dir, args[1], css, true).apply();
        // A null list from apply is skipped, so nothing is printed for problems.
        if (problems != null) {
            for (SAXParseException problem : problems) {
                System.out.println("Line " + problem.getLineNumber() + ": " + problem.getMessage());
            }
        }
        System.out.println("Wrote " + new File(dir.getParentFile(), "JavaHelp.zip"));
    }
}
