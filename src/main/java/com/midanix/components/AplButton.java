/*
 * Builds one clickable menu entry as a panel: a borderless, icon-only JButton spans both rows of
 * the left column, a bold label holds the title, and a read-only text pane holds the description.
 * Each setter stores its value in a field and pushes it to the matching child, and the constructor
 * runs every setter, even for null arguments. Clicks on the description pane or the panel itself
 * are forwarded to the inner button through one shared MouseHandler, but only once
 * addActionListener has registered it.
 */
package com.midanix.components;

import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * JPanel que simula un boton del menu principal, incluyendo icono, titulo y
 * descripcion.
 */
public class AplButton extends JPanel {

	private static final long serialVersionUID = -1268851697477434784L;
	private final JButton button;
	private final JLabel label;
    private final JTextPane textPane;
	private Icon icon;
	private String description;
	private String mnemonic;
	private String title;
    private final MouseHandler mouseHandler;
	
	public AplButton(String icon,String title,String description,String mnemonic){
		super();
		setPreferredSize(new Dimension(420, 65));
		// No outer insets; hidemode 3 makes hidden children take no space. There are two columns
		// (icon, text) and two rows (title, description), with related and unrelated gaps between
		// them.
		setLayout(new MigLayout("insets 0,hidemode 3", "rel[fill]unrel[fill]rel", "rel[center][grow,center]rel"));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		
		button = new JButton();
		button.setBorder(BorderFactory.createEmptyBorder());
		button.setRolloverEnabled(true);
		button.setRequestFocusEnabled(true);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		// The setters use the child components, so each one is called only after its component has
		// been created. They are final because the constructor calls them, and a subclass override
		// would otherwise run before the subclass is initialised.
		setIcon(icon);
		add(button, "cell 0 0 1 2");
		
		label = new JLabel();
		// Keeps the existing style bits, adds bold and enlarges the font by two points; for
		// example, 12pt plain becomes 14pt bold.
		label.setFont(label.getFont().deriveFont(label.getFont().getStyle() | Font.BOLD, label.getFont().getSize() + 2f));
		setTitle(title);
		add(label, "cell 1 0");
		
		textPane = new JTextPane();
		textPane.setEditable(false);
		// Giving the pane the panel background makes the description read as plain text rather
		// than as an input box.
		textPane.setBackground(UIManager.getColor("Panel.background"));
		textPane.setFont(textPane.getFont().deriveFont(textPane.getFont().getSize() + 1f));
		setDescription(description);
		// growy 0 stops the description from stretching to fill the row, and aligny top keeps it
		// just under the title.
		add(textPane, "cell 1 1,aligny top,growy 0");
		
		setMnemonic(mnemonic);

        // The handler is created here but registered only in addActionListener, so before any
        // listener exists, clicks outside the icon do nothing.
        mouseHandler = new MouseHandler();
	}
	
	public AplButton() {
		this(null,null,null,null);
	}
	
	public final void setIcon(String icon) {
		this.icon = MiscComponent.getIcon(icon+".png");
        MiscComponent.setButtonIcon(button,icon);
	}
	
	public Icon getIcon(){
		return icon;
	}
	
	public final void setTitle(String title) {
		this.title = title;
		label.setText(title);
	}
	
	public String getTitle() {
		return title;
	}
	
	public final void setDescription(String description) {
		this.description = description;
		textPane.setText(description);
	}
	
	public String getDescription() {
		return description;
	}
	
	public final void setMnemonic(String mnemonic) {
		this.mnemonic = mnemonic;
		// The button takes the key code produced by Misc.getMnemonic. The label underlines the
		// first character of the string, so "Alta" underlines its first A.
		button.setMnemonic(Misc.getMnemonic(mnemonic));
		if (mnemonic != null && !mnemonic.isEmpty()) {
            label.setDisplayedMnemonic(mnemonic.charAt(0));
		}
	}
	
	public String getMnemonic() {
		return mnemonic;
	}
	
	public void addActionListener(ActionListener listener) {
		// Registering the shared handler on the description pane and on the panel routes clicks
		// there to the inner button; it is removed first, so several listeners still give one
		// doClick per click.
		button.addActionListener(listener);
		// El metodo click del boton al pulsar la descripcion
        textPane.removeMouseListener(mouseHandler);
        textPane.addMouseListener(mouseHandler);
        // El metodo click del boton al pulsar el panel
        removeMouseListener(mouseHandler);
        addMouseListener(mouseHandler);
	}

    private class MouseHandler extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // doClick runs a programmatic press, so the button's action listeners fire exactly as
            // if the icon itself had been clicked.
            button.doClick();
        }
    }
}
