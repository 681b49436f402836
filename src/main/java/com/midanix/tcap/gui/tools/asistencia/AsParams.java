/*
 * Builds the command line for the external class-list checker and fixes the folders it reads and
 * writes. Shared folders sit under a home-directory folder, created once at class load, while the
 * executable is resolved under the working directory.
 */
package com.midanix.tcap.gui.tools.asistencia;

import com.midanix.base.exception.ProcessException;
import com.midanix.components.misc.Misc;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class AsParams {
    public static final String TCAP_HOME = Paths.get(Misc.getHomeDir(), "TCapCoPy").toString();
    private static final String TCAP_FOLDER = Paths.get(System.getProperty("user.dir"), "TCapCoPy").toString();
    private static final String ASISTENCIA_EXE = Misc.getExe(Paths.get(TCAP_FOLDER, "check_class_list").toString());
    public static String FALLOS = Paths.get(TCAP_HOME, "lista_fallos").toString();
    public static String LIST_CORR = Paths.get(TCAP_HOME, "resultados").toString();
    /**
     * Lives inside the folder passed as --class_list_corr; RunAsistencia deletes it before a run
     * and treats its absence after stderr output as failure.
     */
    public static String RESULTADOS = Paths.get(LIST_CORR, "resxall.csv").toString();

    private String infile = "";
    private String classListDir = Paths.get(TCAP_HOME, "asistencias").toString();
    private boolean debug = false;
    private String debugFile = "";

    static {
        // A failed mkdirs throws from static initialisation, so the class becomes unusable.
        if (!new File(TCAP_HOME).exists()) {
            if (!new File(TCAP_HOME).mkdirs())
                throw new ProcessException(Misc.getBundle("ProcessExam.error.mkdir"));
        }
    }

    public final List<String> getParamsList() {
        List<String> paramsList = new ArrayList<>();
        paramsList.add(ASISTENCIA_EXE);
        // Empty infile omits --infile entirely; a null infile would fail here.
        if (!this.infile.equals("")) {
            paramsList.add("--infile");
            paramsList.add(this.infile);
        }
        paramsList.add("--class_list_dir");
        paramsList.add(this.classListDir);
        paramsList.add("--class_list_corr");
        paramsList.add(LIST_CORR);
        paramsList.add("--class_list_fail");
        paramsList.add(FALLOS);

        // Once debug is on, debugFile is passed even if empty.
        if (this.debug) {
            paramsList.add("--debug");
            paramsList.add(this.debugFile);
        }
        return paramsList;
    }

}
