/*
 * Holds the settings for an external exam-processing executable and turns them into its command
 * line. getParamsList puts the executable from TCAP_CO first, then option/value pairs and switches
 * built from the fields. loadAllFromIniFile and saveAllToIniFile read and write the same values as
 * a properties file at exConfigPath. The result folders EXAM_CORR, EXAM_COLOR and EXAM_FAIL are
 * static and assignable, so loading into any instance changes them for all instances and for every
 * later argument list. Loading the class creates TCAP_HOME if it is absent.
 */
package com.midanix.tcap.gui.tools.exam;

import com.midanix.base.exception.ProcessException;
import com.midanix.components.misc.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExParams {
    
    /**
     * Location of the properties file that load and save use; it is never passed to the
     * executable, and its Lombok setter lets callers point both methods elsewhere.
     */
    private String exConfigPath = Paths.get("c:", "TCap", "TCapCoPy").toString();
    /**
     * Base for examDir and the result folders; static initializers run in textual order, so it
     * must stay above the fields and the block that read it, or they would see null.
     */
    public static final String TCAP_HOME = Paths.get(Misc.getHomeDir(), "TCapCoPy").toString();
    
    /**
     * Resolved against the JVM working directory (user.dir), not the home folder, so it depends on
     * where the program was started.
     */
    private static final String TCAP_FOLDER = Paths.get(System.getProperty("user.dir"), "TCapCoPy").toString();
    
    /**
     * Computed once at class load; always the first element of the argument list, so it is the
     * command the runners start.
     */
    private static final String TCAP_CO = Misc.getExe(Paths.get(TCAP_FOLDER, "tcap_tmk").toString());
    
    // fichero de entrada; si está vacío no se pasa al programa
    private String infile = "";
    
    // dónde están los exámenes, para luego poder seleccionar uno o varios
    private String examDir = Paths.get(TCAP_HOME, "examenes").toString();
    
    // dónde se producen los resultados
    public static String EXAM_CORR = Paths.get(TCAP_HOME, "resultados").toString();
    public static String EXAM_COLOR = Paths.get(TCAP_HOME, "correcciones").toString();
    public static String EXAM_FAIL = Paths.get(TCAP_HOME, "fallos").toString();
    /**
     * Built once from the initial EXAM_CORR; reassigning EXAM_CORR in loadAllFromIniFile does not
     * change it.
     */
    public static String EXAM_CORR_ALL = Paths.get(EXAM_CORR, "resxall.csv").toString();
    
    static {
        // Runs once at class load and creates only TCAP_HOME and any missing parents, not the
        // result subfolders. A ProcessException here surfaces as ExceptionInInitializerError and
        // the class cannot be used afterwards in this JVM.
        if (!new File(TCAP_HOME).exists()) {
            if (!new File(TCAP_HOME).mkdirs()) throw new ProcessException(
                    Misc.getBundle("ProcessExam.error.mkdir"));
        }
    }
    
    // parámetros
    private int areaThresholdDIBottom = 4200;
    private int areaThresholdDITop = 5100;
    private int areaThresholdBottom = 600000;
    private int areaThresholdTop = 1200000;
    private int maxCols = 5;
    private int maxQuestions = 100;
    private int numAnswers = 4;
    private int numAnswersPerCol = 20;
    private String answerLetters = "ABCD";
    private int answerMeans = 20;
    private int bottomFromTop = 145;
    private int bottomFromBottomFromTop = 25;
    /**
     * Kept as text and passed verbatim, so the loaded string, e.g. "0.79", reaches the executable
     * unparsed.
     */
    private String solidity = "0.79";
    private int areaColMin = 10000;
    private int yTop = 1040;
    
    // opciones que se pasan como indicadores
    private boolean isMulti = false;
    private boolean isPs = false;
    private boolean isPsIs = false;
    private boolean isDyn = false;
    private boolean isPosNew = false;
    /**
     * Unlike the other flags this one defaults to true and is sent inverted: only false adds
     * "--no-is_di_result2".
     */
    private boolean isDIResult2 = true;
    
    // Para depuración de etapas
    private boolean debug = false;
    /**
     * Sent as the value after --debug only when debug is true; an empty string is still passed as
     * its own argument then.
     */
    private String debugFile = "";
    
    /**
     * Builds a new list on every call, in a fixed order: executable, optional --infile pair, four
     * folder pairs, fifteen option pairs, enabled switches, the --debug pair, then --is_di_nn.
     * With all defaults no optional entries appear, giving 1 + 8 + 30 + 1 = 40 elements.
     */
    public final List<String> getParamsList() {
        
        List<String> paramsList = new ArrayList<>();
        
        paramsList.add(TCAP_CO);
        
        // Añadir infile si no está vacío
        if (!infile.equals("")) {
            paramsList.add("--infile");
            paramsList.add(infile);
        }
        
        paramsList.add("--exam_dir");
        paramsList.add(examDir);
        paramsList.add("--exam_corr");
        paramsList.add(EXAM_CORR);
        paramsList.add("--exam_color");
        paramsList.add(EXAM_COLOR);
        paramsList.add("--exam_fail");
        paramsList.add(EXAM_FAIL);
        paramsList.add("--max_cols");
        paramsList.add(String.valueOf(maxCols)); // 5
        paramsList.add("--max_questions");
        paramsList.add(String.valueOf(maxQuestions)); // 100
        paramsList.add("--num_answers");
        paramsList.add(String.valueOf(numAnswers)); // 4
        paramsList.add("--answer_letters");
        paramsList.add(answerLetters); // "ABCD"
        paramsList.add("--area_threshold_di_bottom");
        paramsList.add(String.valueOf(areaThresholdDIBottom)); // 4200
        paramsList.add("--area_threshold_di_top");
        paramsList.add(String.valueOf(areaThresholdDITop)); // 5100
        paramsList.add("--area_threshold_bottom");
        paramsList.add(String.valueOf(areaThresholdBottom)); // 600000
        
        paramsList.add("--area_threshold_top");
        paramsList.add(String.valueOf(areaThresholdTop)); // 1200000
        paramsList.add("--num_answers_per_col");
        paramsList.add(String.valueOf(numAnswersPerCol)); // 20
        paramsList.add("--answer_means");
        paramsList.add(String.valueOf(answerMeans)); // 20
        paramsList.add("--bottom_from_top");
        paramsList.add(String.valueOf(bottomFromTop)); // 145
        paramsList.add("--bottom_from_bottom_from_top");
        paramsList.add(String.valueOf(bottomFromBottomFromTop)); // 25
        paramsList.add("--solidity");
        paramsList.add(String.valueOf(solidity)); // 0.79
        paramsList.add("--area_col_min");
        paramsList.add(String.valueOf(areaColMin)); // 10000
        paramsList.add("--y_top");
        paramsList.add(String.valueOf(yTop));
        if (isMulti) paramsList.add("--is_multi");
        if (isPs) paramsList.add("--is_ps");
        if (isPsIs) paramsList.add("--is_ps_is");
        if (isDyn) paramsList.add("--is_dyn");
        if (isPosNew) paramsList.add("--is_pos_new");
        if (!isDIResult2) paramsList.add("--no-is_di_result2");
        if (debug) {
            paramsList.add("--debug");
            paramsList.add(debugFile);
        }
        // Appended on every call; no field controls it.
        paramsList.add("--is_di_nn");
        
        return paramsList;
        
    }
    
    /**
     * Lee del fichero properties todos los valores.
     */
    public void loadAllFromIniFile() {
        
        // A missing string key sets its field or folder to null, and a missing boolean key reads
        // as false. A missing or non-numeric integer key throws NumberFormatException, which is
        // not caught, so the setters already run stay in effect. If the file can't be opened or
        // read, the IOException is printed and no field changes.
        try (InputStream is = new FileInputStream(exConfigPath)) {
            
            Properties exProps = new Properties();
            
            exProps.load(is);
            
            this.setInfile(exProps.getProperty("infile"));
            this.setExamDir(exProps.getProperty("examDir"));
            // Static fields get no Lombok setters, so they are assigned directly, changing the
            // folders for every instance.
            EXAM_CORR = exProps.getProperty("examCorr");
            EXAM_COLOR = exProps.getProperty("examColor");
            EXAM_FAIL = exProps.getProperty("examFail");
            
            this.setAreaThresholdDIBottom(Integer.valueOf(exProps.getProperty("areaThresholdDIBottom")));
            this.setAreaThresholdDITop(Integer.valueOf(exProps.getProperty("areaThresholdDITop")));
            this.setAreaThresholdBottom(Integer.valueOf(exProps.getProperty("areaThresholdBottom")));
            this.setAreaThresholdTop(Integer.valueOf(exProps.getProperty("areaThresholdTop")));
            this.setMaxCols(Integer.valueOf(exProps.getProperty("maxCols")));
            this.setMaxQuestions(Integer.valueOf(exProps.getProperty("maxQuestions")));
            this.setNumAnswers(Integer.valueOf(exProps.getProperty("numAnswers")));
            this.setNumAnswersPerCol(Integer.valueOf(exProps.getProperty("numAnswersPerCol")));
            this.setAnswerLetters(exProps.getProperty("answerLetters"));
            this.setAnswerMeans(Integer.valueOf(exProps.getProperty("answerMeans")));
            this.setBottomFromTop(Integer.valueOf(exProps.getProperty("bottomFromTop")));
            this.setBottomFromBottomFromTop(Integer.valueOf(exProps.getProperty("bottomFromBottomFromTop")));
            this.setSolidity(exProps.getProperty("solidity"));
            this.setAreaColMin(Integer.valueOf(exProps.getProperty("areaColMin")));
            this.setYTop(Integer.valueOf(exProps.getProperty("yTop")));
            // Lombok drops the "is" prefix when naming setters of boolean fields, so setMulti
            // writes isMulti.
            this.setMulti(Boolean.valueOf(exProps.getProperty("isMulti")));
            this.setPs(Boolean.valueOf(exProps.getProperty("isPs")));
            this.setPsIs(Boolean.valueOf(exProps.getProperty("isPsIs")));
            this.setDyn(Boolean.valueOf(exProps.getProperty("isDyn")));
            this.setPosNew(Boolean.valueOf(exProps.getProperty("isPosNew")));
            this.setDIResult2(Boolean.valueOf(exProps.getProperty("isDIResult2")));
            this.setDebug(Boolean.valueOf(exProps.getProperty("debug")));
            this.setDebugFile(exProps.getProperty("debugFile"));
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Writes the keys loadAllFromIniFile reads, so a save followed by a load restores the same
     * values. Properties rejects null values, so every string field and folder must be non-null
     * here; a load from a file lacking a key can leave one null. I/O failures are printed, not
     * passed to the caller.
     */
    public void saveAllToIniFile() throws IOException {
        try {
            OutputStream os = new FileOutputStream(exConfigPath);
            
            Properties exProps = new Properties();
            
            exProps.setProperty("infile", infile);
            exProps.setProperty("examDir", examDir);
            exProps.setProperty("examCorr", EXAM_CORR);
            exProps.setProperty("examCorr", EXAM_CORR);
            exProps.setProperty("examColor", EXAM_COLOR);
            exProps.setProperty("examFail", EXAM_FAIL);
            
            exProps.setProperty("areaThresholdDIBottom", Integer.toString(areaThresholdDIBottom));
            exProps.setProperty("areaThresholdDITop", Integer.toString(areaThresholdDITop));
            exProps.setProperty("areaThresholdBottom", Integer.toString(areaThresholdBottom));
            exProps.setProperty("areaThresholdTop", Integer.toString(areaThresholdTop));
            exProps.setProperty("maxCols", Integer.toString(maxCols));
            exProps.setProperty("maxQuestions", Integer.toString(maxQuestions));
            exProps.setProperty("numAnswers", Integer.toString(numAnswers));
            exProps.setProperty("numAnswersPerCol", Integer.toString(numAnswersPerCol));
            exProps.setProperty("answerLetters", answerLetters);
            exProps.setProperty("answerMeans", Integer.toString(answerMeans));
            exProps.setProperty("bottomFromTop", Integer.toString(bottomFromTop));
            exProps.setProperty("bottomFromBottomFromTop", Integer.toString(bottomFromBottomFromTop));
            exProps.setProperty("solidity", solidity);
            exProps.setProperty("areaColMin", Integer.toString(areaColMin));
            exProps.setProperty("yTop", Integer.toString(yTop));
            exProps.setProperty("isMulti", Boolean.toString(isMulti));
            exProps.setProperty("isPs", Boolean.toString(isPs));
            exProps.setProperty("isPsIs", Boolean.toString(isPsIs));
            exProps.setProperty("isDyn", Boolean.toString(isDyn));
            exProps.setProperty("isPosNew", Boolean.toString(isPosNew));
            exProps.setProperty("isDIResult2", Boolean.toString(isDIResult2));
            exProps.setProperty("debug", Boolean.toString(debug));
            exProps.setProperty("debugFile", debugFile);
            
            exProps.store(os, null);
            os.flush();
            os.close();
        } catch (IOException io) {
            io.printStackTrace();
        }
        
    }
    
    /**
     * Prints the default argument list; creating the instance loads the class, which may create
     * TCAP_HOME.
     */
    public static void main(final String[] args) {
        
        ExParams exP = new ExParams();
        List<String> rl = exP.getParamsList();
        System.out.println(rl);
    }
    
}
