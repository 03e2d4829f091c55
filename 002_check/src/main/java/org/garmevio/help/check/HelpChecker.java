/*
 * Shows a small window where the user picks a zip or jar help package and checks it. Choosing a
 * file stores it in selectedFile and enables Apply. apply reads articles.xml from the archive
 * twice: first it validates the file against the database.xsd schema, then it parses it with
 * DatabaseHandlerChecker to check articles, anchors, chapters and references. Both passes report
 * to the same handler, so schema and content problems appear in one list in a scrolling dialog; an
 * empty list gives a no-errors message instead.
 */
package org.garmevio.help.check;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLEditorKit;
import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**may prove some help to check valid help content of a docjgenerator help file*/
public class HelpChecker extends JFrame {
	/**
	 * Null until a file is approved in the chooser; Apply stays disabled until then, and its
	 * listener also checks it.
	 */
	private File selectedFile = null;
	/**
	 * This is assigned later in createContent than the file listener that enables it, which is
	 * fine because that listener only runs once the frame is built.
	 */
	private JButton applyButton = null;
	
	public HelpChecker() {
		super("DocJGenerator Help Content Check");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		createContent();
	}

	private void createContent() {
		Container pane = getContentPane();
		pane.setLayout(new BorderLayout());

		JPanel contentPanel = new JPanel();
		pane.add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		contentPanel.add(Box.createVerticalStrut(5));
		// Never shown; it only measures a button's preferred height, so the file field can be
		// capped to that height and does not stretch in the box layout.
		JButton sizeButton = new JButton("Text");
		int height = sizeButton.getPreferredSize().height;
		// Content file
		JPanel filePanel = new JPanel();
		filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.X_AXIS));	
		JLabel label = new JLabel("Select Content file");
		filePanel.add(label);
		filePanel.add(Box.createHorizontalStrut(5));
		filePanel.add(label);
		filePanel.add(Box.createHorizontalStrut(5));
		final JTextField fileField = new JTextField(20);
		fileField.setEditable(false);
		fileField.setMaximumSize(new Dimension(fileField.getMaximumSize().width,height));
		filePanel.add(fileField);
		filePanel.add(Box.createHorizontalStrut(5));
		JButton fileButton = new JButton("...");
		fileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle("Select Content file");
				chooser.setFileFilter(new ZipFileFilter());
				// The chooser opens in the process's working directory.
				chooser.setCurrentDirectory(new File(System.getProperty( "user.dir" )));
				chooser.setDialogType(JFileChooser.OPEN_DIALOG);
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				int ret = chooser.showOpenDialog(null);
				if (ret == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					fileField.setText(file.getPath());
					selectedFile = file;
					applyButton.setEnabled(true);					
				}
			}
		});
		filePanel.add(fileButton);
		filePanel.add(Box.createHorizontalStrut(5));
		filePanel.add(Box.createHorizontalGlue());
		contentPanel.add(filePanel);
		
		contentPanel.add(Box.createVerticalStrut(5));
		JPanel applyPanel = new JPanel();
		applyPanel.setLayout(new BorderLayout());
		applyButton = new JButton("Apply");
		applyButton.setEnabled(false);
		applyPanel.add(applyButton, BorderLayout.SOUTH);

		contentPanel.add(applyPanel);
		applyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (selectedFile != null)
					apply();
			}
		});
		contentPanel.add(Box.createVerticalGlue());
	}
	
	private void apply() {
		SAXParserFactory fac = SAXParserFactory.newInstance();
		DatabaseHandlerChecker handler = null;
		// Closing the zip file also closes the entry streams read from it.
		try (ZipFile zipFile = new ZipFile(selectedFile)) {
			SchemaFactory scFac = SchemaFactory
					.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// Resolved relative to this class's package, so database.xsd must sit beside the
			// class.
			URL schemaURL = getClass().getResource("database.xsd");
			// The archive's own URL becomes the base against which the article urls inside it are
			// resolved.
			URL selectedURL = selectedFile.toURI().toURL();
			handler = new DatabaseHandlerChecker(
					selectedURL);
			Schema schema = scFac.newSchema(schemaURL);
			Validator validator = schema.newValidator();
			// the content file comes from the user: do not resolve external DTDs
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			// Schema violations go into the handler's list, ahead of the content problems from the
			// second pass.
			validator.setErrorHandler(handler);
			ZipEntry entry = zipFile.getEntry("articles.xml");
			// With no articles.xml, the exception reaches the catch below while the list is still
			// empty, so its message is shown alone.
			if (entry == null) {
				throw new FileNotFoundException("No articles.xml in " + selectedFile.getName());
			}
			InputStream stream = zipFile.getInputStream(entry);
			InputSource source = new InputSource(stream);
			SAXSource saxSource = new SAXSource(source);
			// Validation uses up this stream, so the parse below opens a fresh one on the same
			// entry.
			validator.validate(saxSource);
			
			// DTD validation stays off because the schema was already checked in the pass above.
			fac.setValidating(false);
			// no external entities in the parsed content file
			fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = fac.newSAXParser();
			stream = zipFile.getInputStream(entry);
			// This pass builds the model and records missing articles, pages and anchors.
			parser.parse(stream, handler);
			
			if (!handler.getExceptions().isEmpty()) {
				showExceptions(handler.getExceptions());
			} else {
				JOptionPane.showMessageDialog(this, "No Errors Detected",
						"Parsing Result for "
								+ selectedFile.getName(),
						JOptionPane.INFORMATION_MESSAGE);
			}
			
		} catch (ParserConfigurationException | SAXException | IOException ex) {
			// A fatal parse error is listed with the problems collected before it; setup and I/O
			// failures are shown as they are.
			ex.printStackTrace();
			if (handler != null && !handler.getExceptions().isEmpty()) {
				showExceptions(handler.getExceptions());
			} else {
				JOptionPane.showMessageDialog(this, ex.getMessage(),
						"Parsing Result for " + selectedFile.getName(),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	private void showExceptions(List<SAXParseException> exceptions) {
		JTextPane textArea = new JTextPane();
		HTMLEditorKit kit = new HTMLEditorKit();

		textArea.setEditorKit(kit);

		StringBuilder buf = new StringBuilder();
		for (Iterator<SAXParseException> it = exceptions.iterator(); it.hasNext();) {
			SAXParseException ex = it.next();
			// Each problem becomes one red "Line n: message" entry, the message escaped as text. The
			// line is -1 when the parser had no position.
			buf.append("<html><font color=\"red\">Line ").append(ex.getLineNumber())
					.append(": ").append(ex.getMessage().replace("&", "&amp;").replace("<", "&lt;"))
					.append("</font>");
			// The separator goes only between entries, so the last entry has none.
			if (it.hasNext()) {
				buf.append("<br/>");
				buf.append("\n");
			}
		}
		textArea.setText(buf.toString());
		// This JDialog constructor makes a modeless dialog, so the main window stays usable while
		// it is open.
		final JDialog dialog = new JDialog(this,
				"Parsing Exceptions for " + selectedFile.getName());
		Container pane = dialog.getContentPane();
		pane.setLayout(new BorderLayout());
		pane.add(new JScrollPane(textArea), BorderLayout.CENTER);
		JPanel printPanel = new JPanel();
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		printPanel.add(okButton);
		pane.add(printPanel, BorderLayout.SOUTH);

		dialog.setSize(500, 700);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}
	
	public static void main(String[] args) {
		HelpChecker checker = new HelpChecker();
		checker.pack();
		checker.setVisible(true);
	}

}
