// Stand-in for com.jformdesigner.runtime.FormLoader (JFormDesigner runtime, jfd-loader; not served here).
// It does not read JFormDesigner's own format but the plain XML format below.
package com.jformdesigner.runtime;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Carga un formulario (.jfd) del classpath. Formato (XML sencillo propio, un elemento por componente):
 *
 * <pre>
 * &lt;form&gt;
 *   &lt;c class="JPanel" name="pnlGeneral" layout="mig" mig="insets 5,hidemode 3" columns="[][grow,fill]" rows="[][]"&gt;
 *     &lt;c class="com.midanix.components.AplLabel" name="lblCentro" at="cell 0 0"/&gt;
 *     &lt;c class="com.midanix.components.AplComboBox" name="cmbCentro" at="cell 1 0"/&gt;
 *     &lt;c class="JPanel" name="pnlOrdenar" title="" layout="border" at="cell 0 1 2 1"&gt;
 *       &lt;c class="JScrollPane" name="scpResultado" at="Center"&gt;
 *         &lt;c class="com.midanix.components.table.AplTable" name="tblResultado"/&gt;
 *       &lt;/c&gt;
 *     &lt;/c&gt;
 *   &lt;/c&gt;
 * &lt;/form&gt;
 * </pre>
 *
 * <ul>
 * <li>&lt;form&gt; holds one root component, the panel returned by {@code FormCreator.createPanel()}.</li>
 * <li>Every component is a {@code <c>} element; a container holds its children as nested {@code <c>}.</li>
 * <li>{@code class}: class to instantiate with its no-arg constructor; a name without a dot means javax.swing
 * (e.g. "JButton").</li>
 * <li>{@code name}: name to look the component up with ({@code FormCreator.getButton(name)}...).</li>
 * <li>{@code at}: constraints in the parent: MigLayout cell ("cell 0 1 2 1"), BorderLayout position ("North",
 * "Center"...), CardLayout card name, JTabbedPane tab title, JSplitPane side ("left", "right"). Children of a
 * JScrollPane become its viewport view.</li>
 * <li>{@code layout} of a container: "mig" (with {@code mig}, {@code columns} and {@code rows}: MigLayout's layout,
 * column and row constraints), "border", "card", "flow", "grid" (with {@code grid="rows,cols"}), "boxX", "boxY".</li>
 * <li>{@code title}: adds a TitledBorder with that text (may be empty, e.g. to be filled from the bundle).</li>
 * <li>{@code group}: radio buttons with the same value share a ButtonGroup.</li>
 * <li>Any other attribute sets a bean property by its setter: text="Centro", toolTipText, opaque="true",
 * editable="false", columns="10", horizontalAlignment="CENTER" (a constant of the class), preferredSize="200,30",
 * background="#FFCC00", icon="/img/ayuda22.png" (classpath).</li>
 * </ul>
 */
public class FormLoader {

	private FormLoader() {
	}

	/**
	 * Lee un formulario del classpath.
	 * @param resourcePath ruta sin barra inicial, p.e. "jfd/Alumnos.jfd"
	 * @return el modelo del formulario
	 * @throws Exception si no existe o no es válido
	 */
	public static FormModel load(final String resourcePath) throws Exception {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = FormLoader.class.getClassLoader();
		}
		try (InputStream in = cl.getResourceAsStream(resourcePath)) {
			if (in == null) {
				throw new IllegalArgumentException("No se encuentra el formulario " + resourcePath);
			}
			return new FormModel(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
		}
	}
}
