/*
 * Maintains the grupo table with plain SQL, through a JdbcTemplate built from the injected
 * DataSource, in a dialog with a list and two text fields. The list is filled by cargar after
 * injection, and selecting an entry copies its code and name into the fields. The selection also
 * decides whether guardar inserts a row (nothing selected, for example after the new button clears
 * it) or updates the selected one. Database errors raised by the buttons are caught in
 * actionPerformed and shown as messages.
 */
package com.midanix.tcap.gui.main;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.Grupo;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Grupos de usuarios: lista, alta, modificación y baja (los miembros y coordinadores se asignan en Usuarios)
 */
@org.springframework.stereotype.Component
@Scope("prototype")
public class Grupos extends AbstractAplDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Set in setDataSource, which runs after the constructor; no query can run before cargar.
	 */
	private JdbcTemplate jdbc;
	private final JList<Grupo> lstGrupos;
	private final AplTextField texCodigo;
	private final AplTextField texNombre;
	private final JButton btnNuevo;
	private final JButton btnGuardar;
	private final JButton btnBorrar;

	public Grupos(final TCap padre) {
		super(padre, "jfd/Grupos.jfd", "Grupos");
		lstGrupos = getList("lstGrupos", ListSelectionModel.SINGLE_SELECTION, null);
		// Each entry shows "codigo - nombre", or just the code when the name is null.
		lstGrupos.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected,
					final boolean cellHasFocus) {
				Grupo g = (Grupo) value;
				return super.getListCellRendererComponent(list, g.getCodigo() + (g.getNombre() == null ? "" : " - " + g.getNombre()), index, isSelected,
						cellHasFocus);
			}
		});
		// A cleared selection passes null, which empties both fields.
		lstGrupos.addListSelectionListener(e -> mostrar(lstGrupos.getSelectedValue()));
		getLabel("lblCodigo", "Grupos.lblCodigo.text");
		getLabel("lblNombre", "Grupos.lblNombre.text");
		texCodigo = getTextField("texCodigo", Grupo.class, "codigo", AbstractAplField.DocumentType.TEXT);
		texNombre = getTextField("texNombre", Grupo.class, "nombre", AbstractAplField.DocumentType.TEXT);
		btnNuevo = getButton("btnNuevo", null, "crear22");
		btnGuardar = getButton("btnGuardar", null, "guardar22");
		btnBorrar = getButton("btnBorrar", null, "borrar22");
		btnSalir.setText(Misc.getBundle("AcercaDe.btnSalir.text"));
		pack();
		setLocationRelativeTo(padre);
	}

	@Autowired
	void setDataSource(final DataSource dataSource) {
		jdbc = new JdbcTemplate(dataSource);
	}

	/**
	 * Runs after injection and again after each save or delete. setListData drops the selection,
	 * which empties the fields through the listener. The previous selection is then looked up
	 * among the newly read objects, which works only if Grupo equality matches the new instance of
	 * the same row; with no match, nothing is selected.
	 */
	@PostConstruct
	void cargar() {
		Grupo seleccionado = lstGrupos.getSelectedValue();
		List<Grupo> grupos = jdbc.query("SELECT id, codigo, nombre FROM grupo ORDER BY codigo",
				(rs, i) -> Grupo.builder().id(rs.getLong(1)).codigo(rs.getString(2)).nombre(rs.getString(3)).build());
		lstGrupos.setListData(grupos.toArray(new Grupo[0]));
		lstGrupos.setSelectedValue(seleccionado, true);
	}

	private void mostrar(final Grupo grupo) {
		texCodigo.setText(grupo == null ? null : grupo.getCodigo());
		texNombre.setText(grupo == null ? null : grupo.getNombre());
	}

	/**
	 * DuplicateKeyException extends DataIntegrityViolationException, which extends
	 * DataAccessException, so the catches go from most to least specific: a repeated code, an
	 * integrity violation, then any other database error, which is also logged.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		try {
			if (e.getSource() == btnNuevo) {
				// The listener empties the fields when the selection is cleared, so the next save
				// inserts.
				lstGrupos.clearSelection();
				texCodigo.requestFocus();
			} else if (e.getSource() == btnGuardar) {
				guardar();
			} else if (e.getSource() == btnBorrar) {
				borrar();
			} else {
				super.actionPerformed(e);
			}
		} catch (DuplicateKeyException ex) {
			aviso(Misc.getBundle("Grupos.msg.existe", texCodigo.getText()), JOptionPane.WARNING_MESSAGE);
		} catch (DataIntegrityViolationException ex) {
			aviso(Misc.getBundle("Grupos.msg.enUso"), JOptionPane.WARNING_MESSAGE);
		} catch (DataAccessException ex) {
			AplLogger.LOG.error(ex.getLocalizedMessage(), ex);
			aviso(ex.getMostSpecificCause().getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * The code is trimmed and must not be blank; the name is stored as typed. After the write, the
	 * list is reloaded and the saved row is selected by the id read back through its code, which
	 * is how a new row's id is obtained. If that query does not return exactly one row, Spring
	 * throws a DataAccessException, which actionPerformed reports.
	 */
	private void guardar() {
		String codigo = texCodigo.getText() == null ? "" : texCodigo.getText().trim();
		if (codigo.isEmpty()) {
			aviso(Misc.getBundle("msg.requerido", Misc.getBundle("Grupos.lblCodigo.text")), JOptionPane.WARNING_MESSAGE);
			texCodigo.requestFocus();
			return;
		}
		Grupo grupo = lstGrupos.getSelectedValue();
		if (grupo == null) {
			jdbc.update("INSERT INTO grupo (codigo, nombre) VALUES (?, ?)", codigo, texNombre.getText());
		} else {
			jdbc.update("UPDATE grupo SET codigo = ?, nombre = ? WHERE id = ?", codigo, texNombre.getText(), grupo.getId());
		}
		cargar();
		lstGrupos.setSelectedValue(Grupo.builder().id(jdbc.queryForObject("SELECT id FROM grupo WHERE codigo = ?", Long.class, codigo)).build(), true);
	}

	/**
	 * With nothing selected, the required-code warning is shown. YES_OPTION is 0, the first button
	 * of the yes/no dialog. After the delete, the reload leaves nothing selected because the row
	 * is gone.
	 */
	private void borrar() {
		Grupo grupo = lstGrupos.getSelectedValue();
		if (grupo == null) {
			aviso(Misc.getBundle("msg.requerido", Misc.getBundle("Grupos.lblCodigo.text")), JOptionPane.WARNING_MESSAGE);
		} else if (AplOptionPane.showDialog(this, Misc.getBundle("Grupos.msg.borrar", grupo.getCodigo()), Misc.getBundle("msg.aviso"),
				JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1) == JOptionPane.YES_OPTION) {
			jdbc.update("DELETE FROM grupo WHERE id = ?", grupo.getId());
			cargar();
		}
	}

	private void aviso(final String texto, final int tipo) {
		AplOptionPane.showDialog(this, texto, Misc.getBundle("msg.aviso"), tipo);
	}

	@Override
	public void setFoco() {
		lstGrupos.requestFocus();
	}
}
