package com.midanix.tcap.gui.tools;

import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.gui.tools.exam.ExResultado;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import lombok.Getter;
import lombok.Setter;

/**
 * Hoja que no se ha podido corregir (o aviso del proceso, sin hoja)
 */
@Getter
@Setter
public class FalloCorreccion {

	// Hoja leída (null en los avisos)
	private ExResultado resultado;
	private boolean corregible;
	private String fichero;
	private String mensaje;
	// Error guardado del que procede (null si es nuevo)
	private Long idError;
	private ImageIcon imageIcon;

	public FalloCorreccion(final ExResultado resultado, final boolean corregible, final String fichero, final String mensaje) {
		this.resultado = resultado;
		this.corregible = corregible;
		this.fichero = fichero;
		this.mensaje = mensaje;
	}

	/**
	 * La imagen de la hoja: la leída, o la del fichero
	 */
	public ImageIcon getImageIcon() {
		// Loaded once and kept. Set imageIcon to null to reload it after changing resultado or
		// fichero.
		if (this.imageIcon == null) {
			if (this.resultado != null && this.resultado.getImagen() != null) {
				this.imageIcon = this.resultado.getImagen();
			} else if (this.fichero != null && new File(this.fichero).isFile()) {
				this.imageIcon = new ImageIcon(this.fichero);
			}
		}
		return this.imageIcon;
	}

	/**
	 * Lo leído como identificación: el código de barras o el DI ("" si no hay)
	 */
	public String getIdentificador(final TipoIdentificacion tipo) {
		if (this.resultado == null) {
			return "";
		}
		// Any tipo other than CODIGO_BARRAS returns the DI.
		String aux = tipo == TipoIdentificacion.CODIGO_BARRAS ? this.resultado.getExamen().getCodigoBarras() : this.resultado.getExamen().getDni().getDni();
		return aux == null ? "" : aux;
	}

	/**
	 * Sustituye lo leído por lo escrito por el usuario
	 */
	public void setDataOposiciones(final String codigoBarras, final String identificador) {
		// A warning without a sheet gets a new ExResultado tied to its file, so the values typed
		// by the user are kept.
		if (this.resultado == null) {
			this.resultado = new ExResultado();
			this.resultado.setFileName(this.fichero);
		}
		this.resultado.getExamen().setCodigoBarras(codigoBarras);
		this.resultado.getExamen().getDni().setDni(identificador);
	}

	/**
	 * Las hojas para asignar identidades
	 */
	public List<ExResultado> getDatos() {
		// A new list on each call. It is empty for warnings.
		List<ExResultado> datos = new ArrayList<>();
		if (this.resultado != null) {
			datos.add(this.resultado);
		}
		return datos;
	}
}
