/*
 * Dialog that backs up the current schema by running a MariaDB command-line tool found on the
 * PATH. copiar builds the arguments both modes share: the credentials file, host, port and user.
 * It puts mariadb-dump or mariadb-backup in front and adds the options for the chosen mode. It
 * runs the process and treats a non-zero exit as an error that carries the tool's output.
 * Incremental is enabled only when mariadb-backup is found. On success the backup date is saved
 * and the dialog returns to the login screen.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.gui.main.TCap;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

/**
 * Copia de seguridad del esquema con la cuenta "backupuser" (MariaDbTools.backupPassword), con las
 * herramientas de MariaDB: completa con mariadb-dump (un fichero .sql en backupTargetDir) e
 * incremental con mariadb-backup, si está instalado (carpetas backupTargetIncDir + esquema + fecha; la
 * primera de la serie es la base). Después guarda la fecha de la copia (TCap.guardarFechaCopia).
 */
public class CopiaSeguridad extends AbstractAplDialog {

	private static final long serialVersionUID = 1L;

	private static final String DUMP = "mariadb-dump";
	private static final String BACKUP = "mariadb-backup";

	private final JRadioButton radCompleta;
	private final JRadioButton radIncremental;
	private final JButton btnAceptar;

	public CopiaSeguridad(final TCap padre) {
		super(padre, "jfd/CopiaSeguridad.jfd", "CopiaSeguridad");
		getLabel("lblInfo", "CopiaSeguridad.lblInfo.text", MariaDbTools.getSchema(), MariaDbTools.backupTargetDir);
		radCompleta = getRadioButton("radCompleta", null, "CopiaSeguridad.radCompleta.text");
		radIncremental = getRadioButton("radIncremental", null, "CopiaSeguridad.radIncremental.text");
		// Checked once, at construction, by searching the PATH for an executable mariadb-backup.
		radIncremental.setEnabled(buscar(BACKUP) != null);
		radCompleta.setSelected(true);
		btnAceptar = getButton("btnAceptar", "", null);
		btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
		btnSalir.setText(Misc.getBundle("btnCancelar.text"));
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == btnAceptar) {
			copiar();
		} else {
			super.actionPerformed(e);
		}
	}

	private void copiar() {
		String esquema = MariaDbTools.getSchema();
		// The same timestamp names the dump file and the incremental folder. It is eight date
		// digits, an underscore and six time digits, the shape ultimaIncremental matches, and its
		// text order follows time order.
		String fecha = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		Path credenciales = null;
		try {
			Files.createDirectories(Paths.get(MariaDbTools.backupTargetDir));
			// La clave va en un fichero de opciones, no en la línea de órdenes
			credenciales = Files.createTempFile("tcap", ".cnf");
			// deleteOnExit is a fallback in case the JVM ends before the finally block removes the
			// file.
			credenciales.toFile().deleteOnExit();
			// Backslashes are doubled before quotes are escaped, so the backslashes added for
			// quotes are not doubled again. The whole value is then wrapped in double quotes under
			// the [client] group.
			Files.writeString(credenciales, "[client]\npassword=\"" + MariaDbTools.backupPassword.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\n");
			// The tool path is inserted at index 0 afterwards, which leaves --defaults-extra-file
			// as the first option, the position the MariaDB tools require for it.
			List<String> orden = new ArrayList<>(Arrays.asList("--defaults-extra-file=" + credenciales, "--host=" + MariaDbTools.getHost(),
					"--port=" + MariaDbTools.getPort(), "--user=" + MariaDbTools.username));
			if (radCompleta.isSelected()) {
				// If mariadb-dump is not on the PATH this inserts null, and ProcessBuilder.start
				// then throws NullPointerException, which the RuntimeException catch reports.
				orden.add(0, buscar(DUMP));
				orden.addAll(Arrays.asList("--single-transaction", "--routines", "--triggers", "--databases", esquema,
						"--result-file=" + Paths.get(MariaDbTools.backupTargetDir, esquema + "_" + fecha + ".sql")));
			} else {
				orden.add(0, buscar(BACKUP));
				orden.addAll(Arrays.asList("--backup", "--databases=" + esquema, "--target-dir=" + MariaDbTools.backupTargetIncDir + esquema + "_" + fecha));
				// The base is looked up before the process creates the new folder, so a backup is
				// never its own base. With no earlier folder, no basedir is passed and this backup
				// becomes the full base of the series.
				File base = ultimaIncremental(esquema);
				if (base != null) {
					orden.add("--incremental-basedir=" + base);
				}
			}
			// stderr is merged into stdout, and all of it is read before waitFor. This keeps the
			// tool from blocking on a full pipe and gives the text of the IOException on a
			// non-zero exit.
			Process proceso = new ProcessBuilder(orden).redirectErrorStream(true).start();
			String salida = new String(proceso.getInputStream().readAllBytes());
			if (proceso.waitFor() != 0) {
				throw new IOException(salida);
			}
		} catch (IOException | InterruptedException | RuntimeException e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
			AplOptionPane.showDialog(this, Misc.getBundle("CopiaSeguridad.msg.error", e.getLocalizedMessage()), Misc.getBundle("msg.aviso"),
					JOptionPane.ERROR_MESSAGE);
			return;
		} finally {
			// The file that holds the password is removed whether the backup succeeded or failed.
			if (credenciales != null) {
				credenciales.toFile().delete();
			}
		}
		// Only reached after a zero exit code, so a failed backup never records a date.
		TCap.getInstance().guardarFechaCopia();
		AplOptionPane.showDialog(this, Misc.getBundle("CopiaSeguridad.msg.hecha", MariaDbTools.backupTargetDir), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
		salir();
	}

	// La última carpeta de la serie incremental del esquema, null si no hay
	private static File ultimaIncremental(final String esquema) {
		// With schema "tcap" the prefix name is "tcap_". Only folders whose rest of the name is
		// exactly the timestamp pattern count, so a folder of a schema such as "tcap_x" does not
		// match.
		File inc = new File(MariaDbTools.backupTargetIncDir + esquema + "_");
		File[] carpetas = inc.getParentFile().listFiles(f -> f.isDirectory() && f.getName().startsWith(inc.getName())
				&& f.getName().substring(inc.getName().length()).matches("\\d{8}_\\d{6}"));
		// Names share the prefix and a fixed-width timestamp, so the greatest name is the latest.
		// listFiles gives null when the parent folder is missing or unreadable, and an empty
		// result gives null through orElse.
		return carpetas == null ? null : Arrays.stream(carpetas).max(Comparator.comparing(File::getName)).orElse(null);
	}

	// La herramienta en el PATH, null si no está instalada
	private static String buscar(final String programa) {
		// PATH entries are checked in order and the first executable match wins. Only the exact
		// name is tried, with no extension appended, and a missing PATH gives null.
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			File f = new File(dir, programa);
			if (f.canExecute()) {
				return f.getPath();
			}
		}
		return null;
	}

	@Override
	public void setFoco() {
		btnAceptar.requestFocus();
	}

	/** Vuelve al inicio de sesión */
	@Override
	public void salir() {
		TCap.getInstance().mostrarAutenticacion();
		dispose();
	}
}
