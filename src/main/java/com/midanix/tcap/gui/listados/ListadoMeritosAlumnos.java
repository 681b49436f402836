/*
 * Builds a report of students' merit results for one Merito. The constructor loads the last
 * settings from ListadoMeritosAlumnosBean into the controls. Each generar call copies the controls
 * back into the bean, saves it to ficheroBean, queries MeritoRepository with those options and
 * fills the Jasper report. The preview button shows that report and guardar exports it. init only
 * wires the format combo and sizes the dialog.
 */
package com.midanix.tcap.gui.listados;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.EnumData.FormatoListado;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.db.repository.MeritoRepository;
import com.midanix.tcap.db.repository.dto.MeritoAlumnoDto;
import com.midanix.tcap.gui.beans.ListadoMeritosAlumnosBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Listado de méritos de los alumnos del curso (informe /jasper/ListadoMeritosAlumnos.jasper) en el orden elegido; lo
 * muestra quien lo abre. Los ajustes se guardan en ListadoMeritosAlumnosBean.
 */
@SuppressWarnings({ "serial", "deprecation" })
@Component
@Scope("prototype")
public class ListadoMeritosAlumnos extends AbstractAplDialog {

	/** Orden del listado: DNI (el de la consulta), alfabético o puntuación total descendente */
	public enum Orden {
		/**
		 * The bean stores one of these constants, and it goes to the repository query unchanged.
		 */
		DNI, ALFABETICO, PUNTUACION;

		/**
		 * The label comes from a bundle key made of the prefix plus the constant name, e.g.
		 * "ListadoMeritosAlumnos.Orden.PUNTUACION".
		 */
		public String getText() {
			return Misc.getBundle("ListadoMeritosAlumnos.Orden." + name());
		}
	}

	@Autowired private MeritoRepository meritoRepository;
	// The merit being reported; its code and name form the report title.
	private final Merito merito;
	// Settings kept between openings: read in the constructor and overwritten on every generar.
	private final ListadoMeritosAlumnosBean bean;
	private final AplComboBox<Orden> cmbOrden;
	private final JCheckBox chkSoloAdmitidos;
	private final JCheckBox chkMostrarNombre;
	private final JCheckBox chkMostrarPuntuaciones;
	private final JCheckBox chkOcultarDni;
	private final AplComboBox<FormatoListado> cmbFormato;
	private final AplTextField texFichero;
	private final JButton btnExaminar;
	private final JButton btnVer;
	private final JButton btnAceptar;

	public ListadoMeritosAlumnos(final TCap padre, final Merito merito, final Long idCurso) {
		super(padre, "jfd/ListadoMeritosAlumnos.jfd", "ListadoMeritosAlumnos");
		this.merito = merito;
		// The settings read here are written back by generar through Misc.saveBean.
		bean = (ListadoMeritosAlumnosBean) getBean(ListadoMeritosAlumnosBean.class);
		getLabel("lblOrden", "ListadoMeritosAlumnos.lblOrden.text");
		cmbOrden = getComboBox("cmbOrden", Orden.values(), "ListadoMeritosAlumnos.lblOrden.text");
		cmbOrden.setSelectedItem(bean.getOrden());
		chkSoloAdmitidos = getCheckBox("chkSoloAdmitidos", "ListadoMeritosAlumnos.chkSoloAdmitidos.text");
		chkSoloAdmitidos.setSelected(bean.isSoloAdmitidos());
		chkMostrarNombre = getCheckBox("chkMostrarNombre", "ListadoMeritosAlumnos.chkMostrarNombre.text");
		chkMostrarNombre.setSelected(bean.isMostrarNombre());
		chkMostrarPuntuaciones = getCheckBox("chkMostrarPuntuaciones", "ListadoMeritosAlumnos.chkMostrarPuntuaciones.text");
		chkMostrarPuntuaciones.setSelected(bean.isMostrarPuntuaciones());
		chkOcultarDni = getCheckBox("chkOcultarDni", "ListadoMeritosAlumnos.chkOcultarDni.text");
		chkOcultarDni.setSelected(bean.isOcultarDni());
		// The format and file controls reuse the ListadoAlumnos bundle keys, so both dialogs show
		// the same texts.
		getLabel("lblFormato", "ListadoAlumnos.lblFormato.text");
		cmbFormato = getComboBox("cmbFormato", new FormatoListado[] { FormatoListado.PDF, FormatoListado.DOCX, FormatoListado.XLSX, FormatoListado.ODT,
				FormatoListado.ODS, FormatoListado.PPTX }, "ListadoAlumnos.lblFormato.text");
		cmbFormato.setSelectedItem(bean.getFormato());
		getLabel("lblFichero", "ListadoAlumnos.lblFichero.text");
		texFichero = getTextField("texFichero", "ListadoAlumnos.lblFichero.text");
		// The path comes from the last saved settings rather than from a default name built here.
		texFichero.setText(bean.getFichero());
		btnExaminar = getButton("btnExaminar", "ListadoAlumnos.btnExaminar.toolTipText", "examinar18", AbstractKeyHandler.getText(19));
		btnVer = getButton("btnVer", "ListadoAlumnos.btnVer.toolTipText", "ver22", AbstractKeyHandler.getText(18));
		btnAceptar = getButton("btnAceptar", "ListadoAlumnos.btnAceptar.toolTipText", "guardar22", AbstractKeyHandler.getText(14));
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == btnExaminar) {
			final JFileChooser dialogo = new JFileChooser();
			setSelectedFile(dialogo, texFichero.getText());
			if (dialogo.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				texFichero.setText(dialogo.getSelectedFile().getPath());
			}
		} else if (e.getSource() == cmbFormato) {
			// Same extension swap as in ListadoAlumnos, but the new extension comes from
			// getExtension. For example, "out/meritos.pdf" becomes "out/meritos" followed by "."
			// and the chosen format's extension.
			texFichero.setText(texFichero.getText().replaceAll("\\.[^.\\\\/]*$", "") + "." + cmbFormato.getSelectedItem().getExtension());
		} else if (e.getSource() == btnVer) {
			final JasperPrint informe = generar();
			if (informe != null) {
				new JasperViewer(this, informe, Misc.getComponentBundle("visor"));
			}
		} else if (e.getSource() == btnAceptar) {
			guardar(new File(texFichero.getText()));
		}
	}

	@Override
	public void setFoco() {
		cmbOrden.requestFocus();
	}

	/** Rellena el informe con los ajustes de la pantalla, que se guardan */
	public JasperPrint generar() {
		// The settings are saved before the query runs, so the user's last choices are kept even
		// if filling the report fails.
		bean.setOrden(cmbOrden.getSelectedItem());
		bean.setSoloAdmitidos(chkSoloAdmitidos.isSelected());
		bean.setMostrarNombre(chkMostrarNombre.isSelected());
		bean.setMostrarPuntuaciones(chkMostrarPuntuaciones.isSelected());
		bean.setOcultarDni(chkOcultarDni.isSelected());
		bean.setFormato(cmbFormato.getSelectedItem());
		bean.setFichero(texFichero.getText());
		Misc.saveBean(ficheroBean, bean);
		// Order, admitted-only, score breakdown and DNI hiding go to the query; mostrarNombre goes
		// only to the report parameters.
		final List<MeritoAlumnoDto> lista = meritoRepository.listadoMeritosAlumnos(merito, bean.getOrden(), bean.isSoloAdmitidos(), bean.isMostrarPuntuaciones(),
				bean.isOcultarDni());
		final Map<String, Object> parametros = TCapMisc.getDefaultParameters();
		// With merit code M1 and name Idiomas, the title reads "<bundle title>: M1 - Idiomas".
		parametros.put("titulo", Misc.getBundle("ListadoMeritosAlumnos.title") + ": " + merito.getCodigo() + " - " + merito.getNombre());
		parametros.put("cabDni", Misc.getBundle("lblDni.text"));
		parametros.put("cabNombre", Misc.getBundle("lblAlumno.text"));
		parametros.put("cabConcepto", Misc.getBundle("descripcion"));
		parametros.put("cabObtenida", Misc.getBundle("MeritosAlumnos.puntuacion"));
		parametros.put("cabTotal", Misc.getBundle("ListadoMeritosAlumnos.total"));
		parametros.put("mostrarNombre", bean.isMostrarNombre());
		// desglose mirrors mostrarPuntuaciones, which was also passed to the query.
		parametros.put("desglose", bean.isMostrarPuntuaciones());
		try {
			// There is no empty-list check here; the list goes straight into the report.
			return JasperFillManager.fillReport(getClass().getResourceAsStream("/jasper/ListadoMeritosAlumnos.jasper"), parametros, new DataSource(lista));
		} catch (final Exception ex) {
			AplOptionPane.showDialog(getContentPane(), ex.getLocalizedMessage(), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	/** Guarda el listado en el formato elegido; devuelve si se ha guardado */
	public boolean guardar(final File fichero) {
		// generar also saves the settings, so saving a file records the typed path as the default
		// for next time.
		final JasperPrint informe = generar();
		if (informe == null) {
			return false;
		}
		try {
			// Takes the format from the combo at save time, not from the file name.
			TCapMisc.exportarInforme(informe, cmbFormato.getSelectedItem(), fichero);
		} catch (final Exception ex) {
			AplOptionPane.showDialog(getContentPane(), ex.getLocalizedMessage(), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ListadoAlumnos.msg.guardado", fichero.getPath()), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
		return true;
	}

	// Runs after injection. It adds the format listener only now, so the constructor's initial
	// selection does not rewrite the saved path, and then sizes the dialog and centres it on its
	// owner.
	@PostConstruct
	private void init() {
		// Lo muestra Alumnos
		cmbFormato.addActionListener(this);
		pack();
		setLocationRelativeTo(getOwner());
	}
}
