/*
 * Text field that shows a grey hint while it is empty and unfocused, and can paint an icon at its
 * left edge. Focus events swap the hint in and out. The showingHint flag drives the text colour
 * and getText, which reports an empty string while the hint is displayed.
 */
package org.garmevio.help.gui.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ImageIcon;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;

class SearchField extends JTextField implements FocusListener {

    private final String hint;
    private boolean showingHint;
    private ImageIcon icon = null;
    /**
     * Insets of the look and feel's text field border, read once when the class loads; used to
     * place the icon inside the border.
     */
    private static Insets INSETS = null;
    static {
        Border border = UIManager.getBorder("TextField.border");
        JTextField tf = new JTextField();
        INSETS = border.getBorderInsets(tf);
    }

    SearchField(final String hint, ImageIcon icon, int size) {
        super(hint, size);
        this.hint = hint;
        this.showingHint = true;
        this.icon = icon;
        super.addFocusListener(this);
    }

    @Override
    public void focusGained(FocusEvent e) {
        if(this.getText().isEmpty()) {
            super.setText("");
            showingHint = false;
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        if(this.getText().isEmpty()) {
            super.setText(hint);
            showingHint = true;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {

        if(showingHint) {
            this.setForeground(Color.GRAY);
        } else {
            this.setForeground(Color.BLACK);
        }
        super.paintComponent(g);

        if(this.icon != null) {
            int textX = 2;

            int iconWidth = icon.getIconWidth();
            int iconHeight = icon.getIconHeight();
            // The icon sits 5 pixels inside the left border inset and is centred vertically, and
            // the text margin starts 2 pixels after it. For example, a 3-pixel inset and a
            // 16-pixel icon give x = 8 and a left margin of 26.
            int x = INSETS.left + 5;
            textX = x + iconWidth + 2;
            int y = (this.getHeight() - iconHeight) / 2;
            icon.paintIcon(this, g, x, y);
            this.setMargin(new Insets(2, textX, 2, 2));
        }
    }

    @Override
    public String getText() {
        return showingHint ? "" : super.getText();
    }
}
