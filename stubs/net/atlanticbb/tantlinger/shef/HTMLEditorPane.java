// Stand-in for net.atlanticbb.tantlinger.shef.HTMLEditorPane (SHEF HTML editor; not served here).
// A plain Swing HTML editor pane in a scroll pane.
package net.atlanticbb.tantlinger.shef;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class HTMLEditorPane extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JEditorPane editor = new JEditorPane("text/html", "");

	public HTMLEditorPane() {
		super(new BorderLayout());
		add(new JScrollPane(editor), BorderLayout.CENTER);
	}

	public String getText() {
		return editor.getText();
	}

	public void setText(final String text) {
		editor.setText(text);
	}

	/** Convierte un texto plano en HTML (escapa los caracteres especiales y los saltos de línea). */
	public String convertText(final String plain) {
		if (plain == null) {
			return "";
		}
		return plain.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
	}
}
