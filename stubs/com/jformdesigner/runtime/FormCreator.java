// Stand-in for com.jformdesigner.runtime.FormCreator (JFormDesigner runtime, jfd-loader; not served here).
// Builds the components of a FormModel (format in FormLoader) and hands them out by name.
package com.jformdesigner.runtime;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormCreator {

	private static final String[] RESERVED = { "class", "name", "at", "layout", "mig", "columns", "rows", "grid", "title", "group" };

	private final FormModel model;
	private final Map<String, Component> componentes = new HashMap<>();
	private final Map<String, ButtonGroup> grupos = new HashMap<>();
	private JPanel panel;

	public FormCreator(final FormModel model) {
		this.model = model;
	}

	/**
	 * Crea (una sola vez) los componentes del formulario.
	 * @return el panel raíz
	 */
	public JPanel createPanel() throws Exception {
		if (panel == null) {
			Element raiz = hijos(model.getRoot())[0];
			panel = (JPanel) crear(raiz);
		}
		return panel;
	}

	/** Componente por nombre, o null si el formulario no lo tiene. */
	public Component getComponent(final String name) {
		try {
			createPanel();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return componentes.get(name);
	}

	public JButton getButton(final String name) {
		return get(name, JButton.class);
	}

	public JLabel getLabel(final String name) {
		return get(name, JLabel.class);
	}

	public JTextField getTextField(final String name) {
		return get(name, JTextField.class);
	}

	public JComboBox<?> getComboBox(final String name) {
		return get(name, JComboBox.class);
	}

	public JPanel getPanel(final String name) {
		return get(name, JPanel.class);
	}

	public JPasswordField getPasswordField(final String name) {
		return get(name, JPasswordField.class);
	}

	public JToggleButton getToggleButton(final String name) {
		return get(name, JToggleButton.class);
	}

	public JProgressBar getProgressBar(final String name) {
		return get(name, JProgressBar.class);
	}

	private <T> T get(final String name, final Class<T> type) {
		Component c = getComponent(name);
		if (c == null) {
			throw new IllegalArgumentException("El formulario no tiene el componente " + name);
		}
		return type.cast(c);
	}

	private Component crear(final Element e) throws Exception {
		String clase = e.getAttribute("class");
		Component c = (Component) Class.forName(clase.indexOf('.') < 0 ? "javax.swing." + clase : clase).getDeclaredConstructor()
				.newInstance();
		if (e.hasAttribute("name")) {
			c.setName(e.getAttribute("name"));
			componentes.put(c.getName(), c);
		}
		if (e.hasAttribute("layout")) {
			((Container) c).setLayout(layout(e, (Container) c));
		}
		if (e.hasAttribute("title")) {
			((JComponent) c).setBorder(BorderFactory.createTitledBorder(e.getAttribute("title")));
		}
		if (e.hasAttribute("group")) {
			grupos.computeIfAbsent(e.getAttribute("group"), k -> new ButtonGroup()).add((AbstractButton) c);
		}
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node a = e.getAttributes().item(i);
			if (!java.util.Arrays.asList(RESERVED).contains(a.getNodeName())) {
				propiedad(c, a.getNodeName(), a.getNodeValue());
			}
		}
		for (Element h : hijos(e)) {
			Component hijo = crear(h);
			if (c instanceof JScrollPane) {
				((JScrollPane) c).setViewportView(hijo);
			} else if (h.hasAttribute("at")) {
				((Container) c).add(hijo, h.getAttribute("at"));
			} else {
				((Container) c).add(hijo);
			}
		}
		return c;
	}

	private static java.awt.LayoutManager layout(final Element e, final Container c) {
		switch (e.getAttribute("layout")) {
			case "mig":
				return new MigLayout(e.getAttribute("mig"), e.getAttribute("columns"), e.getAttribute("rows"));
			case "border":
				return new BorderLayout();
			case "card":
				return new CardLayout();
			case "flow":
				return new FlowLayout(FlowLayout.LEFT);
			case "grid":
				String[] g = e.getAttribute("grid").split(",");
				return new GridLayout(Integer.parseInt(g[0].trim()), Integer.parseInt(g[1].trim()));
			case "boxX":
				return new BoxLayout(c, BoxLayout.X_AXIS);
			case "boxY":
				return new BoxLayout(c, BoxLayout.Y_AXIS);
			default:
				throw new IllegalArgumentException("Layout desconocido: " + e.getAttribute("layout"));
		}
	}

	private static void propiedad(final Component c, final String nombre, final String valor) throws Exception {
		String setter = "set" + Character.toUpperCase(nombre.charAt(0)) + nombre.substring(1);
		for (Method m : c.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterCount() == 1) {
				Object v = convertir(c, m.getParameterTypes()[0], valor);
				if (v != null) {
					m.invoke(c, v);
					return;
				}
			}
		}
		throw new IllegalArgumentException("Propiedad no válida: " + nombre + " en " + c.getClass().getName());
	}

	private static Object convertir(final Component c, final Class<?> tipo, final String valor) throws Exception {
		if (tipo == String.class || tipo == Object.class) {
			return valor;
		} else if (tipo == boolean.class || tipo == Boolean.class) {
			return Boolean.valueOf(valor);
		} else if (tipo == int.class || tipo == Integer.class) {
			return valor.matches("-?\\d+") ? Integer.valueOf(valor) : c.getClass().getField(valor).getInt(null);
		} else if (tipo == float.class) {
			return Float.valueOf(valor);
		} else if (tipo == Dimension.class) {
			String[] d = valor.split(",");
			return new Dimension(Integer.parseInt(d[0].trim()), Integer.parseInt(d[1].trim()));
		} else if (tipo == Color.class) {
			return Color.decode(valor);
		} else if (tipo == javax.swing.Icon.class) {
			return new ImageIcon(FormCreator.class.getResource(valor));
		}
		return null;
	}

	private static Element[] hijos(final Element e) {
		NodeList l = e.getChildNodes();
		java.util.List<Element> r = new java.util.ArrayList<>();
		for (int i = 0; i < l.getLength(); i++) {
			if (l.item(i) instanceof Element) {
				r.add((Element) l.item(i));
			}
		}
		return r.toArray(new Element[0]);
	}
}
