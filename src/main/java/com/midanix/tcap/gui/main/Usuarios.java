/*
 * Dialog that maintains the program's users. It lists the rows of the usuario table and edits one
 * user at a time. On save it writes the usuario and usuario_grupo rows, then creates or adjusts
 * the matching MariaDB account and its privileges on the current schema. Spring builds it as a
 * prototype, injects the DataSource through the setter and then calls cargar(), which loads the
 * groups and the users with their coordinator flag. Selecting a user calls mostrar() to fill the
 * form, and the buttons lead to guardar() and borrar(), both of which end by calling cargar()
 * again.
 */
package com.midanix.tcap.gui.main;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Usuarios del programa: la fila de usuario, su cuenta de MariaDB con la clave, si es administrador y
 * sus grupos con la marca de coordinador. Los administradores y coordinadores reciben el rol
 * MariaDbTools.ROL_CUENTAS (crear cuentas) y el acceso al esquema con GRANT OPTION.
 */
@org.springframework.stereotype.Component
@Scope("prototype")
public class Usuarios extends AbstractAplDialog {

	private static final long serialVersionUID = 1L;

	// Nombres de cuenta aceptados (van dentro del DDL), como los de RunFlyway en minúsculas
	private static final Pattern CUENTA = Pattern.compile("[a-z0-9_.-]{1,64}");
	/**
	 * Column indexes of the group table model: 0 holds the group name, MIEMBRO the membership
	 * checkbox and COORDINADOR the coordinator checkbox; guardar() reads the rows by these
	 * indexes.
	 */
	private static final int MIEMBRO = 1;
	private static final int COORDINADOR = 2;

	private JdbcTemplate jdbc;
	private final String codigo;
	private final JList<Usuario> lstUsuarios;
	private final AplTextField texCodigo;
	private final JPasswordField texClave;
	private final JCheckBox chkAdmin;
	private final JTable tblGrupos;
	private final DefaultTableModel grupos;
	private final JButton btnNuevo;
	private final JButton btnGuardar;
	private final JButton btnBorrar;
	/**
	 * Rows of {id, codigo} from the grupo table ordered by codigo; mostrar() adds one table row
	 * per entry in the same order, so table row i belongs to listaGrupos.get(i), which guardar()
	 * relies on to get the group id.
	 */
	private List<Object[]> listaGrupos;

	/**
	 * @param codigo cuenta seleccionada al abrir (null: ninguna)
	 */
	public Usuarios(final TCap padre, final String codigo) {
		super(padre, "jfd/Usuarios.jfd", "Usuarios");
		this.codigo = codigo;
		lstUsuarios = getList("lstUsuarios", ListSelectionModel.SINGLE_SELECTION, null);
		lstUsuarios.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected,
					final boolean cellHasFocus) {
				Usuario u = (Usuario) value;
				// Shows the account followed, in parentheses, by the role that TCap.Rol.getRol
				// derives from the user.
				return super.getListCellRendererComponent(list, u.getCodigo() + " (" + TCap.Rol.getRol(u) + ")", index, isSelected, cellHasFocus);
			}
		});
		// Fires on every selection change, including clearSelection() from btnNuevo, where
		// getSelectedValue() is null and mostrar() switches the form to new-user mode.
		lstUsuarios.addListSelectionListener(e -> mostrar(lstUsuarios.getSelectedValue()));
		getLabel("lblCodigo", "Usuarios.lblCodigo.text");
		getLabel("lblClave", "lblClave.text");
		texCodigo = getTextField("texCodigo", Usuario.class, "codigo", com.midanix.components.AbstractAplField.DocumentType.TEXT,
				"Usuarios.texCodigo.toolTipText");
		texClave = (JPasswordField) getFormCreator().getComponent("texClave");
		texClave.setToolTipText(Misc.getBundle("Usuarios.texClave.toolTipText"));
		chkAdmin = getCheckBox("chkAdmin", "Rol.ADMINISTRADOR");
		tblGrupos = (JTable) getFormCreator().getComponent("tblGrupos");
		grupos = new DefaultTableModel(new Object[] { Misc.getBundle("Grupos.title"), Misc.getBundle("Usuarios.miembro"), Misc.getBundle("Rol.COORDINADOR") }, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public Class<?> getColumnClass(final int columna) {
				// Boolean columns make JTable render and edit the member and coordinator cells as
				// checkboxes.
				return columna == 0 ? String.class : Boolean.class;
			}

			@Override
			public boolean isCellEditable(final int fila, final int columna) {
				// Only the two checkbox columns can be edited; the group name is fixed.
				return columna != 0;
			}
		};
		tblGrupos.setModel(grupos);
		btnNuevo = getButton("btnNuevo", null, "crear22");
		btnGuardar = getButton("btnGuardar", null, "guardar22");
		btnBorrar = getButton("btnBorrar", null, "borrar22");
		btnSalir.setText(Misc.getBundle("AcercaDe.btnSalir.text"));
		pack();
		setLocationRelativeTo(padre);
	}

	@Autowired
	void setDataSource(final DataSource dataSource) {
		// Spring calls this setter before the @PostConstruct method, so jdbc is already set when
		// cargar() runs.
		jdbc = new JdbcTemplate(dataSource);
	}

	@PostConstruct
	void cargar() {
		listaGrupos = jdbc.query("SELECT id, codigo FROM grupo ORDER BY codigo", (rs, i) -> new Object[] { rs.getLong(1), rs.getString(2) });
		// MAX over the 'T'/'F' flag gives 'T' when the user coordinates at least one group, since
		// 'T' sorts after 'F'; GROUP BY yields one row per user, so toMap meets no duplicate key,
		// and users without groups default to false below.
		Map<Long, Boolean> coordinadores = jdbc.query("SELECT usuario_id, MAX(coordinador) FROM usuario_grupo GROUP BY usuario_id",
				(rs, i) -> Map.entry(rs.getLong(1), "T".equals(rs.getString(2)))).stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		List<Usuario> usuarios = jdbc.query("SELECT id, codigo, admin FROM usuario ORDER BY codigo", (rs, i) -> Usuario.builder().id(rs.getLong(1))
				.codigo(rs.getString(2)).admin("T".equals(rs.getString(3))).coordinador(coordinadores.getOrDefault(rs.getLong(1), false)).build());
		lstUsuarios.setListData(usuarios.toArray(new Usuario[0]));
		// Selects the account given at construction if it exists, which fires the selection
		// listener and fills the form; otherwise the form is cleared for a new user. The same
		// search runs again after each guardar() or borrar().
		usuarios.stream().filter(u -> u.getCodigo().equals(codigo)).findFirst().ifPresentOrElse(u -> lstUsuarios.setSelectedValue(u, true),
				() -> mostrar(null));
	}

	private void mostrar(final Usuario usuario) {
		texCodigo.setText(usuario == null ? null : usuario.getCodigo());
		// An existing account's name is read-only because it is also the MariaDB account name;
		// only a new user gets an editable field.
		texCodigo.setEditable(usuario == null);
		// The password field is always emptied: on save, a blank password keeps the current
		// password of an existing account.
		texClave.setText(null);
		chkAdmin.setSelected(usuario != null && usuario.isAdmin());
		grupos.setRowCount(0);
		for (Object[] g : listaGrupos) {
			// One query per group: an empty result means not a member, and a row holding 'T' marks
			// the user as coordinator of that group.
			List<String> marca = usuario == null ? List.of()
					: jdbc.queryForList("SELECT coordinador FROM usuario_grupo WHERE usuario_id = ? AND grupo_id = ?", String.class, usuario.getId(), g[0]);
			grupos.addRow(new Object[] { g[1], !marca.isEmpty(), marca.contains("T") });
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		try {
			if (e.getSource() == btnNuevo) {
				lstUsuarios.clearSelection();
				texCodigo.requestFocus();
			} else if (e.getSource() == btnGuardar) {
				guardar();
			} else if (e.getSource() == btnBorrar) {
				borrar();
			} else {
				super.actionPerformed(e);
			}
		} catch (DataAccessException ex) {
			AplLogger.LOG.error(ex.getLocalizedMessage(), ex);
			aviso(ex.getMostSpecificCause().getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void guardar() {
		if (tblGrupos.isEditing()) {
			// Commits a checkbox still being edited, so its value is in the model before the rows
			// are read.
			tblGrupos.getCellEditor().stopCellEditing();
		}
		Usuario usuario = lstUsuarios.getSelectedValue();
		// Trims and lowercases with an English locale before checking against CUENTA, e.g. "
		// Ana.Perez " becomes "ana.perez".
		String cuenta = texCodigo.getText() == null ? "" : texCodigo.getText().trim().toLowerCase(Locale.ENGLISH);
		String clave = new String(texClave.getPassword());
		if (!CUENTA.matcher(cuenta).matches()) {
			aviso(Misc.getBundle("Usuarios.msg.cuenta", cuenta), JOptionPane.WARNING_MESSAGE);
			texCodigo.requestFocus();
			return;
		} else if (usuario == null && clave.isBlank()) {
			aviso(Misc.getBundle("msg.requerido", Misc.getBundle("lblClave.text")), JOptionPane.WARNING_MESSAGE);
			texClave.requestFocus();
			return;
		} else if (usuario == null && jdbc.queryForObject("SELECT COUNT(*) FROM usuario WHERE codigo = ?", Integer.class, cuenta) > 0) {
			aviso(Misc.getBundle("Usuarios.msg.existe", cuenta), JOptionPane.WARNING_MESSAGE);
			return;
		}
		String admin = chkAdmin.isSelected() ? "T" : "F";
		if (usuario == null) {
			jdbc.update("INSERT INTO usuario (codigo, admin) VALUES (?, ?)", cuenta, admin);
		} else {
			jdbc.update("UPDATE usuario SET admin = ? WHERE id = ?", admin, usuario.getId());
		}
		// The id is read back by codigo, so new and existing users follow the same path from here.
		Long id = jdbc.queryForObject("SELECT id FROM usuario WHERE codigo = ?", Long.class, cuenta);
		// Memberships are replaced as a whole: all rows of the user are deleted and the checked
		// ones are inserted again.
		jdbc.update("DELETE FROM usuario_grupo WHERE usuario_id = ?", id);
		boolean coordinador = false;
		for (int i = 0; i < grupos.getRowCount(); i++) {
			boolean coordina = Boolean.TRUE.equals(grupos.getValueAt(i, COORDINADOR));
			// A checked coordinator box is enough to insert the membership, even when the member
			// box is unchecked.
			if (coordina || Boolean.TRUE.equals(grupos.getValueAt(i, MIEMBRO))) {
				jdbc.update("INSERT INTO usuario_grupo (usuario_id, grupo_id, coordinador) VALUES (?, ?, ?)", id, listaGrupos.get(i)[0], coordina ? "T" : "F");
				// Records whether the user coordinates any group, which decides the extra
				// privileges below.
				coordinador |= coordina;
			}
		}
		// La cuenta de MariaDB (el nombre ya está validado; el controlador pone los parámetros como literales),
		// con el rol que permite crear cuentas activo sólo mientras tanto
		boolean privilegiada = chkAdmin.isSelected() || coordinador;
		// The schema name is quoted as an identifier with inner backticks doubled, so a schema
		// named tcap gives `tcap`.*.
		String esquema = "`" + MariaDbTools.getSchema().replace("`", "``") + "`.*";
		jdbc.execute((ConnectionCallback<Void>) c -> {
			// The role is activated on the same connection that runs the statements, and the
			// finally block resets it to NONE even when a statement fails.
			ddl(c, "SET ROLE " + MariaDbTools.ROL_CUENTAS);
			try {
				ddl(c, "CREATE USER IF NOT EXISTS ?@'%'", cuenta);
				// With a blank password an existing account keeps its current password.
				if (!clave.isBlank()) {
					ddl(c, "ALTER USER ?@'%' IDENTIFIED BY ?", cuenta, clave);
				}
				// Admins and coordinators receive the data privileges WITH GRANT OPTION so they
				// can pass them on to the accounts they create.
				ddl(c, "GRANT SELECT, INSERT, UPDATE, DELETE ON " + esquema + " TO ?@'%'" + (privilegiada ? " WITH GRANT OPTION" : ""), cuenta);
				if (privilegiada) {
					ddl(c, "GRANT " + MariaDbTools.ROL_CUENTAS + " TO ?@'%' WITH ADMIN OPTION", cuenta);
				} else if (usuario != null && (usuario.isAdmin() || usuario.isCoordinador())) {
					quitarPrivilegios(c, cuenta, esquema);
				}
			} finally {
				ddl(c, "SET ROLE NONE");
			}
			return null;
		});
		// Reloads the list and reselects the saved user; JList.setSelectedValue compares with
		// equals, so the id-only Usuario finds its row when Usuario equality matches on id.
		cargar();
		lstUsuarios.setSelectedValue(Usuario.builder().id(id).build(), true);
	}

	private void borrar() {
		Usuario usuario = lstUsuarios.getSelectedValue();
		if (usuario == null) {
			aviso(Misc.getBundle("msg.requerido", Misc.getBundle("Usuarios.lblCodigo.text")), JOptionPane.WARNING_MESSAGE);
		} else if (usuario.getCodigo().equals(UserData.getInstance().getUsuario().getCodigo())) {
			aviso(Misc.getBundle("Usuarios.msg.propio"), JOptionPane.WARNING_MESSAGE);
		} else if (AplOptionPane.showDialog(this, Misc.getBundle("Usuarios.msg.borrar", usuario.getCodigo()), Misc.getBundle("msg.aviso"),
				JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1) == JOptionPane.YES_OPTION) {
			// La cuenta puede usar otros esquemas: sólo pierde el acceso a éste
			String esquema = "`" + MariaDbTools.getSchema().replace("`", "``") + "`.*";
			jdbc.update("REVOKE SELECT, INSERT, UPDATE, DELETE ON " + esquema + " FROM ?@'%'", usuario.getCodigo());
			// The grant option and the role are revoked only when the stored flags say the user
			// had them.
			if (usuario.isAdmin() || usuario.isCoordinador()) {
				jdbc.execute((ConnectionCallback<Void>) c -> {
					quitarPrivilegios(c, usuario.getCodigo(), esquema);
					return null;
				});
			}
			// The usuario row is deleted last, so a failing REVOKE leaves the user in the list.
			jdbc.update("DELETE FROM usuario WHERE id = ?", usuario.getId());
			cargar();
		}
	}

	// Quita lo que guardar() da a administradores y coordinadores: GRANT OPTION en el esquema y el rol de crear cuentas
	private static void quitarPrivilegios(final Connection c, final String cuenta, final String esquema) throws SQLException {
		ddl(c, "REVOKE GRANT OPTION ON " + esquema + " FROM ?@'%'", cuenta);
		ddl(c, "REVOKE " + MariaDbTools.ROL_CUENTAS + " FROM ?@'%'", cuenta);
	}

	private static void ddl(final Connection c, final String sql, final String... parametros) throws SQLException {
		// Binds each parameter as a string to placeholders 1, 2, … in order; try-with-resources
		// closes the statement even on failure.
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < parametros.length; i++) {
				ps.setString(i + 1, parametros[i]);
			}
			ps.execute();
		}
	}

	private void aviso(final String texto, final int tipo) {
		AplOptionPane.showDialog(this, texto, Misc.getBundle("msg.aviso"), tipo);
	}

	@Override
	public void setFoco() {
		lstUsuarios.requestFocus();
	}
}
