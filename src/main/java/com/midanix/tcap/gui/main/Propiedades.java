/*
 * A settings dialog that binds form components to the read/write properties of TCapBean by
 * matching names. The constructor introspects the bean, keeps each property that has a same-named
 * form component, labels it from the resource bundle and shows its current value. Accepting runs
 * guardar, which reads every field back as its property type and validates numbers and the date
 * pattern before writing anything. It then writes each value to the bean and, where UserData has a
 * matching property, to UserData. Last, it applies the derived settings and saves the bean to the
 * configuration file.
 */
package com.midanix.tcap.gui.main;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.FileCrypto;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.beans.TCapBean;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

import org.springframework.context.annotation.Scope;

/**
 * Propiedades del programa: los ajustes de TCapBean que lee el resto del programa (a través de UserData).
 * Cada campo del formulario se llama como la propiedad del bean (su etiqueta, lbl + Propiedad) y muestra el
 * valor en uso de UserData; al aceptar se guardan en el bean, en UserData y en el fichero de configuración.
 * La clave del correo se guarda cifrada.
 */
@org.springframework.stereotype.Component
@Scope("prototype")
public class Propiedades extends AbstractAplDialog {

	private static final long serialVersionUID = 1L;

	/** Solidez por defecto del reconocimiento de las hojas */
	public static final BigDecimal SOLIDEZ = new BigDecimal("0.79");

	/**
	 * The empty first entry stands for no connection type: mostrar selects it for a null value,
	 * and leer turns it back into null.
	 */
	private static final String[] TIPOS_CONEXION = { "", "SSL", "TLS" };

	private final TCapBean bean;
	/**
	 * Kept in insertion order, so fields are read and saved in the order propiedades returns the
	 * bean's properties; a property enters only if the form has a component with its name.
	 */
	private final Map<PropertyDescriptor, Component> campos = new LinkedHashMap<>();
	/**
	 * Filled before the constructor's field loop, because valor and enUso consult it to decide
	 * where a value is shown from and whether saving also updates UserData.
	 */
	private final Map<String, PropertyDescriptor> propiedadesUserData;
	private final JButton btnAceptar;

	public Propiedades(final TCap padre, final TCapBean bean) {
		super(padre, "jfd/Propiedades.jfd", "Propiedades");
		this.bean = bean;
		propiedadesUserData = propiedades(UserData.class);
		JTabbedPane tabs = getTabbedPane("tabPropiedades");
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// Each tab title comes from a bundle key built from the tab component's name.
			tabs.setTitleAt(i, Misc.getBundle("Propiedades." + tabs.getComponentAt(i).getName() + ".title"));
		}
		// This combo holds display names, the keys of TCap.getIdiomas(), not language codes;
		// mostrar and leer translate between the two.
		getComboBox("idioma", TCap.getIdiomas().keySet().toArray(new String[0]), null);
		getComboBox("formatoAlumno", TCapMisc.FormatoAlumno.values(), null);
		for (String idioma : new String[] { "idiomaHoja", "idiomaBase", "idiomaTraducir" }) {
			getComboBox(idioma, TipoIdiomaHoja.valuesIdiomas(), null);
		}
		getComboBox("tipoConexion", TIPOS_CONEXION, null);
		try {
			for (PropertyDescriptor pd : propiedades(TCapBean.class).values()) {
				// A property with no component of the same name is skipped, so this dialog neither
				// shows nor saves it.
				Component c = getFormCreator().getComponent(pd.getName());
				if (c == null) {
					continue;
				}
				campos.put(pd, c);
				String texto = Misc.getBundle("Propiedades." + pd.getName());
				if (c instanceof JCheckBox) {
					((JCheckBox) c).setText(texto);
				} else {
					// Components other than checkboxes take their text from a separate label, so
					// the property formatoFecha uses lblFormatoFecha.
					getLabel("lbl" + Misc.firstToUpper(pd.getName()), "").setText(texto);
				}
				if (c instanceof JComboBox) {
					((JComboBox<?>) c).setRenderer(new DefaultListCellRenderer() {
						private static final long serialVersionUID = 1L;

						@Override
						public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected,
								final boolean cellHasFocus) {
							// Only the displayed text changes; the combo keeps the enum itself as
							// its item, so getSelectedItem returns the value the bean property
							// takes.
							Object texto = value instanceof TipoIdiomaHoja ? ((TipoIdiomaHoja) value).getText()
									: value instanceof TCapMisc.FormatoAlumno ? ((TCapMisc.FormatoAlumno) value).getText() : value;
							return super.getListCellRendererComponent(list, texto, index, isSelected, cellHasFocus);
						}
					});
				}
				mostrar(pd, c, valor(pd));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		btnAceptar = getButton("btnAceptar", "", null);
		btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
		btnSalir.setText(Misc.getBundle("btnCancelar.text"));
		pack();
		setLocationRelativeTo(padre);
	}

	/**
	 * Keeps only properties with both getter and setter, excluding those declared by Object, keyed
	 * by name; on a duplicate name the first one is kept.
	 */
	private static Map<String, PropertyDescriptor> propiedades(final Class<?> clase) {
		try {
			return Arrays.stream(Introspector.getBeanInfo(clase, Object.class).getPropertyDescriptors())
					.filter(pd -> pd.getReadMethod() != null && pd.getWriteMethod() != null)
					.collect(Collectors.toMap(PropertyDescriptor::getName, Function.identity(), (a, b) -> a, LinkedHashMap::new));
		} catch (java.beans.IntrospectionException e) {
			throw new IllegalStateException(e);
		}
	}

	// El de UserData si tiene la propiedad con el mismo tipo (el valor en uso); si no, el del bean
	private PropertyDescriptor enUso(final PropertyDescriptor pd) {
		PropertyDescriptor ud = propiedadesUserData.get(pd.getName());
		// The types must be the same exact class, so an int property does not match an Integer
		// one, and the value then comes from the bean.
		return ud != null && ud.getPropertyType() == pd.getPropertyType() ? ud : null;
	}

	private Object valor(final PropertyDescriptor pd) throws ReflectiveOperationException {
		PropertyDescriptor ud = enUso(pd);
		return ud == null ? pd.getReadMethod().invoke(bean) : ud.getReadMethod().invoke(UserData.getInstance());
	}

	private void mostrar(final PropertyDescriptor pd, final Component c, final Object valor) {
		if (c instanceof JCheckBox) {
			((JCheckBox) c).setSelected(Boolean.TRUE.equals(valor));
		} else if ("idioma".equals(pd.getName())) {
			// Selects the display name whose Locale language equals the stored code; if no
			// language matches, this step selects nothing.
			TCap.getIdiomas().forEach((nombre, locale) -> {
				if (locale.getLanguage().equals(valor)) {
					((JComboBox<?>) c).setSelectedItem(nombre);
				}
			});
		} else if (c instanceof JComboBox) {
			// Sin valor, nada seleccionado (o la opción vacía, si la hay)
			((JComboBox<?>) c).setSelectedIndex(-1);
			((JComboBox<?>) c).setSelectedItem(valor == null ? "" : valor);
		} else {
			((JTextComponent) c).setText(valor == null ? null : valor.toString());
		}
	}

	// El valor del campo con el tipo de la propiedad; lanza NumberFormatException si no es un número
	private Object leer(final PropertyDescriptor pd, final Component c) {
		Class<?> tipo = pd.getPropertyType();
		if (c instanceof JCheckBox) {
			// The boolean is autoboxed, which a boolean setter accepts through reflection.
			return ((JCheckBox) c).isSelected();
		} else if ("idioma".equals(pd.getName())) {
			// Maps the chosen display name back to its Locale language code, the form the bean
			// stores.
			return TCap.getIdiomas().get(((JComboBox<?>) c).getSelectedItem()).getLanguage();
		} else if (c instanceof JComboBox) {
			Object v = ((JComboBox<?>) c).getSelectedItem();
			// The empty option becomes null, mirroring what mostrar does for a null value.
			return "".equals(v) ? null : v;
		}
		String texto = ((JTextComponent) c).getText() == null ? "" : ((JTextComponent) c).getText().trim();
		if (tipo == int.class) {
			// " 12 " parses to 12, but blank text also throws NumberFormatException, so an int
			// field cannot be left empty.
			return Integer.parseInt(texto);
		} else if (tipo == BigDecimal.class) {
			// Blank text means no value, while malformed text throws NumberFormatException.
			return texto.isEmpty() ? null : new BigDecimal(texto);
		}
		return texto.isEmpty() ? null : texto;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The dialog closes only when guardar succeeds; all other sources go to the base dialog,
		// including the cancel button.
		if (e.getSource() == btnAceptar) {
			if (guardar()) {
				salir();
			}
		} else {
			super.actionPerformed(e);
		}
	}

	private boolean guardar() {
		// Every field is read before anything is written, so a bad number leaves the bean and
		// UserData unchanged.
		Map<PropertyDescriptor, Object> valores = new LinkedHashMap<>();
		for (Map.Entry<PropertyDescriptor, Component> campo : campos.entrySet()) {
			try {
				valores.put(campo.getKey(), leer(campo.getKey(), campo.getValue()));
			} catch (NumberFormatException ex) {
				// The warning names the field by its bundle label, and focus moves to that field
				// so it can be corrected.
				AplOptionPane.showDialog(this, Misc.getBundle("Propiedades.msg.numero", Misc.getBundle("Propiedades." + campo.getKey().getName())),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				campo.getValue().requestFocus();
				return false;
			}
		}
		try {
			// Building a SimpleDateFormat validates the pattern; an invalid one throws
			// IllegalArgumentException before any value is stored.
			new SimpleDateFormat(String.valueOf(valores.get(campos.keySet().stream().filter(p -> "formatoFecha".equals(p.getName())).findFirst().get())));
		} catch (IllegalArgumentException ex) {
			AplOptionPane.showDialog(this, Misc.getBundle("Propiedades.msg.formatoFecha"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		try {
			for (Map.Entry<PropertyDescriptor, Object> v : valores.entrySet()) {
				String nombre = v.getKey().getName();
				Object valor = v.getValue();
				// La clave del correo: cifrada en el fichero, descifrada en UserData
				v.getKey().getWriteMethod().invoke(bean, "clave".equals(nombre) ? FileCrypto.encrypt((String) valor) : valor);
				PropertyDescriptor ud = enUso(v.getKey());
				if (ud != null) {
					// UserData receives the plain value; only the bean copy of the mail key is
					// encrypted.
					ud.getWriteMethod().invoke(UserData.getInstance(), valor);
				}
			}
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
		// These settings reach UserData under other names or through static setters; for example,
		// the language code "es" becomes Locale.of("es").
		UserData.getInstance().setUsuarioCorreo(bean.getUsuario());
		UserData.setDirectorio(bean.getDirectorio());
		UserData.getInstance().setLocale(Locale.of(bean.getIdioma()));
		MiscComponent.setDateMask(bean.getFormatoFecha());
		// Saved only after all in-memory updates have run.
		Misc.saveBean(Misc.getConfigFilename(), bean);
		AplLogger.LOG.info("Propiedades guardadas en " + Misc.getConfigFilename());
		// gestionarUsuarios muestra u oculta Usuarios y Grupos en el equipo local
		((TCap) getOwner()).activarUsuariosGrupos();
		return true;
	}

	@Override
	public void setFoco() {
		// Gives the accept button focus when the dialog asks for its initial focus.
		btnAceptar.requestFocus();
	}
}
