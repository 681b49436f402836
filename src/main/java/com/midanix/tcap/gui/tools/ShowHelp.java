/*
 * Shows an HTML file in a read-only, non-modal window that scrolls, and opens any activated link
 * through Misc.openURL. The static checkHTML is a separate tag-nesting check that callers run on
 * HTML text before using it. Closing the window disposes only this frame.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.components.misc.Misc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;

/**
 * Ventana (no modal) que muestra un fichero HTML
 */
public class ShowHelp extends JFrame {

	private static final long serialVersionUID = 6047413860218335187L;

	/**
	 * Group 1 is the closing slash, group 2 the tag name, group 3 the attributes and group 4 a
	 * trailing self-closing slash. The bare "<" alternative matches a "<" that does not start a
	 * tag, as in "a < b", and leaves every group null.
	 */
	private static final Pattern ETIQUETA = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^<>]*?)(/?)>|<");
	// Etiquetas HTML sin cierre
	private static final Set<String> VACIAS = Set.of("br", "hr", "img", "meta", "link", "input", "area", "base", "col", "param", "source", "wbr");
	// Etiquetas cuyo cierre es opcional
	private static final Set<String> OPCIONALES = Set.of("p", "li", "td", "th", "tr", "option", "dt", "dd");

	public ShowHelp(final File fichero, final String titulo) {
		super(titulo);
		JEditorPane texto = new JEditorPane();
		texto.setEditable(false);
		try {
			// setPage loads the file. A read failure is rethrown unchecked, so construction fails
			// and no window is shown.
			texto.setPage(fichero.toURI().toURL());
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
		texto.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
				Misc.openURL(e.getURL().toString());
			}
		});
		getContentPane().add(new JScrollPane(texto), BorderLayout.CENTER);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setPreferredSize(new Dimension(900, 700));
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Si las etiquetas HTML del texto están bien formadas y cerradas en orden
	 */
	public static boolean checkHTML(final String html) {
		// Null counts as valid, so an unset text passes the check.
		if (html == null) {
			return true;
		}
		Deque<String> abiertas = new ArrayDeque<>();
		Matcher m = ETIQUETA.matcher(html);
		while (m.find()) {
			// A bare "<" with no tag name makes the whole text invalid.
			if (m.group(2) == null) {
				return false;
			}
			String nombre = m.group(2).toLowerCase(Locale.ROOT);
			// Void elements such as br, and self-closed tags such as "<img/>", never go on the
			// stack.
			if (VACIAS.contains(nombre) || !m.group(4).isEmpty()) {
				continue;
			}
			if (m.group(1).isEmpty()) {
				abiertas.push(nombre);
			} else {
				// Open tags whose close is optional are dropped until the matching name is
				// reached. For "<li>a<li>b</ul>" with "<ul>" open below, both li entries are
				// popped and then ul matches. For "<b><i></b>", the i on top is not optional, so
				// it is popped against b and the check fails.
				while (!abiertas.isEmpty() && !abiertas.peek().equals(nombre) && OPCIONALES.contains(abiertas.peek())) {
					abiertas.pop();
				}
				if (abiertas.isEmpty() || !abiertas.pop().equals(nombre)) {
					return false;
				}
			}
		}
		// Optional-close tags still open at the end are allowed, so "<p>one<p>two" is valid.
		abiertas.removeIf(OPCIONALES::contains);
		return abiertas.isEmpty();
	}
}
