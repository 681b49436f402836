/*
 * Ranks exam takers against a fixed number of places and writes the results into sheets of an
 * Apache POI workbook. doParaGuayIngreso scores every student per subject with doGrupoData and
 * sorts them by mark. Students strictly above the mark at place inxParaguay are selected. Students
 * tied at that mark form a tie group, which per-subject passes reorder by one subject score before
 * moving students into the selection lists. All passes share state held in tn: the full data list,
 * the tie group, a working copy of it, and the SelectedAll and SelectedHere lists, so each pass
 * depends on what the previous one left there. The sheet writers read those lists and write a
 * title, a header row and one student per row; wb1, file1, tn and the cell styles must be set
 * through the setters before a run, since neither constructor fills them.
 */
package com.midanix.tcap.excel;

import com.midanix.tcap.excel.beans.TCapIdi;
import com.midanix.tcap.excel.beans.TCapIfa;
import com.midanix.tcap.excel.beans.TCapNotaExamen;
import com.midanix.tcap.excel.beans.TCapNotaExamenBiologiaComparator;
import com.midanix.tcap.excel.beans.TCapNotaExamenData;
import com.midanix.tcap.excel.beans.TCapNotaExamenEspaniolComparator;
import com.midanix.tcap.excel.beans.TCapNotaExamenEstudiosParaguayosComparator;
import com.midanix.tcap.excel.beans.TCapNotaExamenFisicaComparator;
import com.midanix.tcap.excel.beans.TCapNotaExamenGuaraniComparator;
import com.midanix.tcap.excel.beans.TCapNotaExamenMatematicasComparator;
import com.midanix.tcap.excel.beans.TCapNotaExamenNotaComparator;
import com.midanix.tcap.excel.beans.TCapNotaExamenQuimicaComparator;
import com.midanix.tcap.excel.beans.TCapParaguay;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;

/**
 * Lombok generates the no-argument constructor and a getter and setter for every field;
 * isParaGuayIngreso, called below, is the getter Lombok makes for the boolean flag.
 */
@NoArgsConstructor
@Setter
@Getter
public class TCapXlsParaguay {

    /**
     * Workbook every sheet is added to or reused in; nothing in this class saves it, so the caller
     * writes it out after a run.
     */
    public Workbook wb1;
    public String infile, outfile;
    /**
     * Exam data shared by all passes: the head labels, the question and student counts, the
     * per-student data list, the tie group lists and the selection lists that the passes read and
     * change.
     */
    public TCapNotaExamen tn;
    public XSSFFormulaEvaluator formulaEvaluator;
    public XSSFFont fontNormal, fontBold, fontHidden;
    /**
     * Of these styles the sheet writers use cstLB for the title, cstC for header cells, and cstR,
     * cstL and cst3dR for data cells.
     */
    public CellStyle cstH, cstL, cst3dR, cstR, cstC, cstCW, cstCB, cstCL, cstLB, cstRB, cstPor2, cstPor22;
    /**
     * The sheet writers check file1 to decide whether a sheet of the same name may already exist
     * in wb1 and can be reused.
     */
    public File file, file1;

    public List<Integer> gfs, gds;
    public List<TCapIfa> ifas;
    public List<TCapIdi> idis;

    public int p27;
    /**
     * Number of places to fill; the student at index inxParaguay - 1 of the mark-sorted list sets
     * the cutoff mark in doParaguay.
     */
    public int inxParaguay;
    /**
     * When false, doParaGuayIngreso returns at once and the workbook is left unchanged.
     */
    private boolean paraGuayIngreso;

    /**
     * Sets only the file names, the place count and the flag; wb1, file1, tn and the styles stay
     * null until their setters are called.
     */
    public TCapXlsParaguay(String infile, String outfile, int inxParaguay, boolean paraGuayIngreso) {
        this.infile = infile;
        this.outfile = outfile;
        this.inxParaguay = inxParaguay;
        this.paraGuayIngreso = paraGuayIngreso;
    }

    /**
     * Nothing is written unless the ingreso flag is set. The early return needs either condition:
     * a question count other than 100 or too few students for inxParaguay places. With exactly 100
     * questions the run still stops when there are too few students for the places.
     */
    public void doParaGuayIngreso() {
        if (!isParaGuayIngreso()) {
            return;
        }
        if (tn.getNumPreguntas() != 100 || tn.getNumAlumnos() < inxParaguay) {
            return;
        }
        // Order matters: doParaguay fills the tie group and the students above the cutoff that
        // doParaguayBiologia reads, and doSelectedAll runs last so its sheet shows every selection
        // made before it.
        TCapParaguay doNext = doParaguay();
        doNext = doParaguayBiologia(doNext);
        doSelectedAll();
    }

    private void doSelectedAll() {
        // With no selections there is nothing to list, so no Selección sheet is made.
        if (tn.getTCapNotaExamenSelectedAll().size() == 0) {
            return;
        }
        // The "s" option makes doSheetCommonAll list SelectedAll instead of the tie group.
        doSheetCommonAll("Relación Total de Alumnos Seleccionados", "Selección", "s");
    }

    /**
     * Splits students by mark against the mark at place inxParaguay: those above are selected,
     * those equal form the tie group in ParaguayDatas, and those below are left out. Example with
     * inxParaguay 3 and sorted marks 90, 85, 80, 80, 70: the cutoff is 80, 90 and 85 are selected
     * so yaOk is 2, the two 80s tie, and the title reads 2 participants for number 3 and 1 place.
     */
    private TCapParaguay doParaguay() {
        // Todos al 1er desempate
        for (int i = 0; i < tn.getNumAlumnos(); i++) {
            // Scoring runs for every student before any sorting, so the subject scores and
            // notaGrupo that the passes and sheets read are filled in first.
            doGrupoData(i);
        }

        // The comparator is reversed, and the code below treats index 0 as the best mark and index
        // inxParaguay - 1 as the cutoff.
        Comparator<TCapNotaExamenData> c = Collections.reverseOrder(new TCapNotaExamenNotaComparator());
        Collections.sort(tn.getTCapNotaExamenDatas(), c);
        int j = 0;
        // doParaGuayIngreso has already checked that numAlumnos is at least inxParaguay, which
        // keeps this index inside a list of numAlumnos entries.
        TCapNotaExamenData tnED44 = tn.getTCapNotaExamenDatas().get(inxParaguay - 1); // tnED un elegido 44
        int yaOk = 0;
        for (int i = 0; i < tn.getNumAlumnos(); i++) {
            // Marks are compared as doubles, so only an exact match joins the tie group; j keeps
            // the tied students in the list's sorted order.
            if (tn.getTCapNotaExamenDatas().get(i).getNota().doubleValue() == tnED44.getNota().doubleValue()) {
                tn.getTCapNotaExamenParaguayDatas().add(j++, tn.getTCapNotaExamenDatas().get(i));
            } else if (tn.getTCapNotaExamenDatas().get(i).getNota() > tnED44.getNota()) {
                // A student above the cutoff is put into SelectedAll and SelectedHere at the same
                // index yaOk, so both lists hold these students in the same sorted order and yaOk
                // ends as their count.
                tn.getTCapNotaExamenSelectedAll().add(yaOk, tn.getTCapNotaExamenDatas().get(i));
                tn.getTCapNotaExamenSelectedHere().add(yaOk++, tn.getTCapNotaExamenDatas().get(i));
            }
        }

        // xDesempatar is the size of the tie group and selected is the number of places left for
        // it: in the example, 3 - 2 = 1 place for 2 tied students.
        int xDesempatar = tn.getTCapNotaExamenParaguayDatas().size();
        int selected = inxParaguay - tn.getTCapNotaExamenSelectedHere().size();
        doSheetCommonAll("Desempate entre " + xDesempatar + " Participantes para Número "
                + inxParaguay + " y " + selected + " plazas", "Desempate", "p");

        // yaOk carries the places already taken, so the next pass starts with inxParaguay - yaOk
        // open places.
        return TCapParaguay.builder().yaOk(yaOk).xDesempatar(xDesempatar).build();
    }

    /**
     * Writes a title, a header row and one full row per student into the sheet called name; select
     * "s" lists SelectedAll and any other value lists the tie group in ParaguayDatas.
     */
    private void doSheetCommonAll(final String title, final String name, final String select) {
        Sheet sheet = null;
        // When file1 exists and is non-empty, a sheet of this name already in wb1 is reused and
        // its rows are created again at the same indexes; otherwise a new sheet is made, and POI
        // refuses a sheet name that wb1 already holds.
        if (file1.length() > 0 && file1.exists()) {
            if (wb1.getSheet(name) == null) {
                sheet = wb1.createSheet(name);
            } else {
                sheet = wb1.getSheet(name);
            }
        } else {
            sheet = wb1.createSheet(name); // Crear una hoja nueva en el libro de trabajo
        }
        // POI widths are in 1/256 of a character, so these give columns 1 and 2 about 20 and 12
        // characters.
        sheet.setColumnWidth(1, 5150);
        sheet.setColumnWidth(2, 3150);

        // Rows are zero-based: the title goes in row 2, the header in row 4 and student k in row 5
        // + k, leaving rows 0, 1 and 3 empty.
        int rowStart = 5;
        Row row02 = sheet.createRow(rowStart - 3); // row02
        Cell cell = row02.createCell(1);
        cell.setCellValue(title);
        cell.setCellStyle(cstLB);

        Row row03 = sheet.createRow(rowStart - 1); // row03
        cell = row03.createCell(0);
        // The first five header cells take their text from the exam head, matching the five
        // identity columns that wrTCapGrupoData writes for each student.
        cell.setCellValue(tn.getTcapNotaExamenHead().getId());
        cell.setCellStyle(cstC);
        cell = row03.createCell(1);
        cell.setCellValue(tn.getTcapNotaExamenHead().getCorreo());
        cell.setCellStyle(cstC);
        cell = row03.createCell(2);
        cell.setCellValue(tn.getTcapNotaExamenHead().getNiu());
        cell.setCellStyle(cstC);
        cell = row03.createCell(3);
        cell.setCellValue(tn.getTcapNotaExamenHead().getDi());
        cell.setCellStyle(cstC);
        cell = row03.createCell(4);
        cell.setCellValue(tn.getTcapNotaExamenHead().getNombre());
        cell.setCellStyle(cstC);
        cell = row03.createCell(5);
        // Columns 5 to 12 match the "all" layout of wrTCapGrupoData: the group sum, then the seven
        // subjects in the same order.
        cell.setCellValue(" Suma Grupo ");
        cell.setCellStyle(cstC);
        cell = row03.createCell(6);
        cell.setCellValue("Biología");
        cell.setCellStyle(cstC);
        cell = row03.createCell(7);
        cell.setCellValue("Química");
        cell.setCellStyle(cstC);
        cell = row03.createCell(8);
        cell.setCellValue("Física");
        cell.setCellStyle(cstC);
        cell = row03.createCell(9);
        cell.setCellValue(" Matemáticas ");
        cell.setCellStyle(cstC);
        cell = row03.createCell(10);
        cell.setCellValue(" Estudios Paraguayos ");
        cell.setCellStyle(cstC);
        cell = row03.createCell(11);
        cell.setCellValue("Guaraní");
        cell.setCellStyle(cstC);
        cell = row03.createCell(12);
        cell.setCellValue("Español");
        cell.setCellStyle(cstC);

        // Both branches pass "all", so every row shows the group sum and all seven subject scores.
        if ("s".equals(select)) {
            for (int i = 0; i < tn.getTCapNotaExamenSelectedAll().size(); i++) {
                wrTCapGrupoData(sheet, i, rowStart, tn.getTCapNotaExamenSelectedAll(), "all");
            }
        } else {
            for (int i = 0; i < tn.getTCapNotaExamenParaguayDatas().size(); i++) {
                wrTCapGrupoData(sheet, i, rowStart, tn.getTCapNotaExamenParaguayDatas(), "all");
            }
        }

        // Autosizing runs after the rows are written so the widths fit the data; columns 1 and 2
        // keep the fixed widths set above.
        sheet.autoSizeColumn(3);
        sheet.autoSizeColumn(4);
        sheet.autoSizeColumn(5);
        sheet.autoSizeColumn(9);
        sheet.autoSizeColumn(10);
    }

    /**
     * First tie-break pass: orders the tie group by Biología and moves students into the selection
     * lists while places remain. It walks RestoDatas, a copy, while appending picks to
     * ParaguayDatas, and returns the size ParaguayDatas reached as xDesempatar.
     */
    private TCapParaguay doParaguayBiologia(final TCapParaguay tcp) {
        // sort para Biologia
        Comparator<TCapNotaExamenData> c = Collections.reverseOrder(new TCapNotaExamenBiologiaComparator());
        Collections.sort(tn.getTCapNotaExamenParaguayDatas(), c);
        // RestoDatas is a separate ArrayList, so appending to ParaguayDatas in the loop below does
        // not change the list being walked.
        tn.setTCapNotaExamenParaguayRestoDatas(new ArrayList<>(tn.getTCapNotaExamenParaguayDatas()));
        // hoy - tcp
        tn.setTCapNotaExamenSelectedHere(new ArrayList<>());
        // meFaltan is the number of places still open. SelectedHere was just replaced, so it holds
        // only this pass's picks, while SelectedAll keeps the students chosen by doParaguay.
        // Example: inxParaguay 3 and yaOk 2 give 1.
        int meFaltan = inxParaguay + 0 - tcp.getYaOk();
        int j = 0;
        // kk ends as the last index the pairwise loop reached and is where the while loop below
        // starts adding.
        int kk = 0; // algun primero - inicio

        // SelectedEqual is cleared so it lists only the ties found in this pass.
        tn.getTCapNotaExamenParaguaySelectedEqual().clear();
        if (tn.getTCapNotaExamenParaguayRestoDatas().size() > 0) {
            // esta duplicado el cálculo
            int aProcesar = 1;
            // aProcesar counts 1 plus each adjacent pair whose Biología does not rise; when the
            // sort leaves scores non-increasing, every pair counts and aProcesar equals the tie
            // group size. Example: scores 400, 380, 380 give 3.
            for (int i = 1; i < tn.getTCapNotaExamenParaguayRestoDatas().size(); i++) {
                if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getBiologia()
                        <= tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1).getBiologia()) {
                    aProcesar++;
                }
            }
            // The pairwise picks run only when there are at least as many open places as counted
            // entries.
            if (aProcesar <= meFaltan) {
                for (int i = 1; i < tn.getTCapNotaExamenParaguayRestoDatas().size(); i++) {
                    if (meFaltan >= 0) {
                        // Each step decides on entry i - 1: a strictly lower score at i means
                        // entry i - 1 is above the next one, so it is selected and also appended
                        // to ParaguayDatas.
                        if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getBiologia()
                                < tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1).getBiologia()) {
                            tn.getTCapNotaExamenParaguayDatas().addLast(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            meFaltan--;
                        } else {
                            // close now - es igualito
                            int toEqual = tn.getTCapNotaExamenParaguayRestoDatas().get(i).getBiologia();
                            // An entry whose score the next one does not fall below goes into
                            // SelectedEqual as well as both selection lists, and still uses up one
                            // place.
                            if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getBiologia()
                                    == toEqual) {
                                tn.getTCapNotaExamenParaguaySelectedEqual().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                meFaltan--;
                            }
                        }
                    }
                    // After the loop kk is the last index of RestoDatas, an entry that is never
                    // the i - 1 of any step.
                    kk = i;
                }
            }
        }

        // Keeps adding the student at position kk while places remain. kk must stay below the
        // size of ParaguayDatas on every pass.
        while (meFaltan > 0) {
            // kk of 0 means no pairwise step ran, so the first entry is taken without a
            // comparison; otherwise entry kk is taken when its score is not above the one before
            // it.
            if (kk == 0 || tn.getTCapNotaExamenParaguayDatas().get(kk).getBiologia()
                    <= tn.getTCapNotaExamenParaguayDatas().get(kk - 1).getBiologia()) {
                // Students taken here go to the selection lists only and stay in ParaguayDatas.
                tn.getTCapNotaExamenSelectedAll().addLast(tn.getTCapNotaExamenParaguayDatas().get(kk));
                tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayDatas().get(kk));
                meFaltan--;
                kk++;
            }
        }

        // With places still open, students already picked in this pass are taken out of
        // RestoDatas.
        if (meFaltan != 0) {
            // revisar
            removeAlreadySelectedFromRestoDatas();
        }

        // xDesempatar is measured before the loop below removes anyone, so it includes the entries
        // appended in the pairwise loop.
        int xDesempatar = tn.getTCapNotaExamenParaguayDatas().size();
        if (meFaltan != 0) {
            // Takes the entry just before each change of score and removes it from ParaguayDatas.
            // Removal shifts later entries down one place, so the next step compares the entries
            // that first sat at i + 1 and i + 2.
            for (int i = 1; i < tn.getTCapNotaExamenParaguayDatas().size(); i++) {
                if (tn.getTCapNotaExamenParaguayDatas().get(i).getBiologia()
                        != tn.getTCapNotaExamenParaguayDatas().get(i - 1).getBiologia()) {
                    tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayDatas().get(i - 1));
                    tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayDatas().get(i - 1));
                    tn.getTCapNotaExamenParaguayDatas().remove(i - 1);
                    meFaltan--;
                    // Stops as soon as SelectedAll holds inxParaguay students, the total number of
                    // places.
                    if (tn.getTCapNotaExamenSelectedAll().size() == inxParaguay) {
                        break;
                    }
                    for (int k = 1; k < tn.getTCapNotaExamenParaguayDatas().size(); k++) {
                        if (tn.getTCapNotaExamenParaguayDatas().get(k).getBiologia()
                                == tn.getTCapNotaExamenParaguayDatas().get(k - 1).getBiologia()
                                || k + tn.getTCapNotaExamenSelectedAll().size() <= inxParaguay) {
                            continue;
                        }
                        break;
                    }
                }
            }
        }

        // j is not changed in this method, so the returned yaOk is 0; a caller passing this result
        // on starts the next pass with meFaltan equal to inxParaguay.
        return TCapParaguay.builder().yaOk(j).xDesempatar(xDesempatar).build();
    }

    /**
     * Removes from RestoDatas each student in SelectedHere, matching by reference so only the same
     * object counts. The break removes at most one entry per selected student, and the cost grows
     * with the product of both list sizes.
     */
    private void removeAlreadySelectedFromRestoDatas() {
        for (int i = 0; i < tn.getTCapNotaExamenSelectedHere().size(); i++) {
            for (int j = 0; j < tn.getTCapNotaExamenParaguayRestoDatas().size(); j++) {
                if (tn.getTCapNotaExamenParaguayRestoDatas().get(j) == tn.getTCapNotaExamenSelectedHere().get(i)) {
                    tn.getTCapNotaExamenParaguayRestoDatas().remove(j);
                    break;
                }
            }
        }
    }

    /**
     * Writes a tie-break sheet: a title, a header whose score column is labelled with the sheet
     * name, and one row per student in SelectedHere showing only the score chosen by opcion in
     * column 5.
     */
    private void doSheetCommon(final String title, final String name, final String opcion) {
        Sheet sheet = null;
        // Same reuse rule as doSheetCommonAll: an existing sheet of this name is reused only when
        // file1 exists and is non-empty.
        if (file1.length() > 0 && file1.exists()) {
            if (wb1.getSheet(name) == null) {
                sheet = wb1.createSheet(name);
            } else {
                sheet = wb1.getSheet(name);
            }
        } else {
            sheet = wb1.createSheet(name); // Crear una hoja nueva en el libro de trabajo
        }
        sheet.setColumnWidth(1, 5150);
        sheet.setColumnWidth(2, 3150);

        int rowStart = 5;
        Row row02 = sheet.createRow(rowStart - 3); // row02
        Cell cell = row02.createCell(1);
        cell.setCellValue(title);
        cell.setCellStyle(cstLB);

        Row row03 = sheet.createRow(rowStart - 1); // row03
        cell = row03.createCell(0);
        cell.setCellValue(tn.getTcapNotaExamenHead().getId());
        cell.setCellStyle(cstC);
        cell = row03.createCell(1);
        cell.setCellValue(tn.getTcapNotaExamenHead().getCorreo());
        cell.setCellStyle(cstC);
        cell = row03.createCell(2);
        cell.setCellValue(tn.getTcapNotaExamenHead().getNiu());
        cell.setCellStyle(cstC);
        cell = row03.createCell(3);
        cell.setCellValue(tn.getTcapNotaExamenHead().getDi());
        cell.setCellStyle(cstC);
        cell = row03.createCell(4);
        cell.setCellValue(tn.getTcapNotaExamenHead().getNombre());
        cell.setCellStyle(cstC);
        cell = row03.createCell(5);
        // The score column is labelled with the sheet name, matching the single subject column
        // that opcion selects in wrTCapGrupoData.
        cell.setCellValue(name);
        cell.setCellStyle(cstC);

        // Only this pass's picks are listed, since each pass replaces SelectedHere before picking.
        for (int i = 0; i < tn.getTCapNotaExamenSelectedHere().size(); i++) {
            wrTCapGrupoData(sheet, i, rowStart, tn.getTCapNotaExamenSelectedHere(), opcion);
        }

        sheet.autoSizeColumn(3);
        sheet.autoSizeColumn(4);
        sheet.autoSizeColumn(5);
        sheet.autoSizeColumn(9);
        sheet.autoSizeColumn(10);
    }

    /**
     * Same steps as the Biología pass with Química as the key, ending with a Química sheet. Here
     * kk starts at 1 and the while loop has no kk == 0 case, so ParaguayDatas must hold at least
     * two entries when places remain.
     */
    private TCapParaguay doParaguayQuimica(final TCapParaguay tcp) {
        // sort para Quimica
        Comparator<TCapNotaExamenData> c = Collections.reverseOrder(new TCapNotaExamenQuimicaComparator());
        Collections.sort(tn.getTCapNotaExamenParaguayDatas(), c);
        // As in the Biología pass, the copy lets the loop below append to ParaguayDatas while
        // walking RestoDatas.
        tn.setTCapNotaExamenParaguayRestoDatas(new ArrayList<>(tn.getTCapNotaExamenParaguayDatas()));
        // hoy - tcp
        tn.setTCapNotaExamenSelectedHere(new ArrayList<>());
        // The open places come from the tcp passed in rather than from SelectedAll, so the caller
        // sets how many places this pass may fill.
        int meFaltan = inxParaguay + 0 - tcp.getYaOk();
        int j = 0;
        int kk = 1; // algun primero - inicio

        tn.getTCapNotaExamenParaguaySelectedEqual().clear();

        if (tn.getTCapNotaExamenParaguayRestoDatas().size() > 0) {
            // esta duplicado el cálculo
            int aProcesar = 1;
            // Same count as in the Biología pass, made on Química scores.
            for (int i = 1; i < tn.getTCapNotaExamenParaguayRestoDatas().size(); i++) {
                if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getQuimica()
                        <= tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1).getQuimica()) {
                    aProcesar++;
                }
            }
            if (aProcesar <= meFaltan) {
                for (int i = 1; i < tn.getTCapNotaExamenParaguayRestoDatas().size(); i++) {
                    if (meFaltan >= 0) {
                        if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getQuimica()
                                < tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1).getQuimica()) {
                            tn.getTCapNotaExamenParaguayDatas().addLast(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            meFaltan--;
                        } else {
                            // close now - es igualito
                            int toEqual = tn.getTCapNotaExamenParaguayRestoDatas().get(i).getQuimica();
                            if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getQuimica()
                                    == toEqual) {
                                tn.getTCapNotaExamenParaguaySelectedEqual().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                meFaltan--;
                            }
                        }
                    }
                    kk = i;
                }
            }
        }

        while (meFaltan > 0) {
            // Entry kk is added when its Química score is not above the one before it.
            if (tn.getTCapNotaExamenParaguayDatas().get(kk).getQuimica()
                    <= tn.getTCapNotaExamenParaguayDatas().get(kk - 1).getQuimica()) {
                tn.getTCapNotaExamenSelectedAll().addLast(tn.getTCapNotaExamenParaguayDatas().get(kk));
                tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayDatas().get(kk));
                meFaltan--;
            }
        }

        if (meFaltan != 0) {
            removeAlreadySelectedFromRestoDatas();
        }

        int xDesempatar = tn.getTCapNotaExamenParaguayDatas().size();
        if (meFaltan != 0) {
            // ParaguayDatas here holds the tie group plus the entries this pass appended.
            for (int i = 1; i < tn.getTCapNotaExamenParaguayDatas().size(); i++) {
                if (tn.getTCapNotaExamenParaguayDatas().get(i).getQuimica()
                        != tn.getTCapNotaExamenParaguayDatas().get(i - 1).getQuimica()) {
                    tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayDatas().get(i - 1));
                    tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayDatas().get(i - 1));
                    tn.getTCapNotaExamenParaguayDatas().remove(i - 1);
                    meFaltan--;
                    if (tn.getTCapNotaExamenSelectedAll().size() == inxParaguay) {
                        break;
                    }
                    for (int k = 1; k < tn.getTCapNotaExamenParaguayDatas().size(); k++) {
                        if (tn.getTCapNotaExamenParaguayDatas().get(k).getQuimica()
                                == tn.getTCapNotaExamenParaguayDatas().get(k - 1).getQuimica()
                                || k + tn.getTCapNotaExamenSelectedAll().size() <= inxParaguay) {
                            continue;
                        }
                        break;
                    }
                }
            }
        }

        // opcion "q" makes wrTCapGrupoData put the Química score in column 5.
        doSheetCommon("Desempate entre Participantes para Química", "Química", "q");

        return TCapParaguay.builder().yaOk(j).xDesempatar(xDesempatar).build();
    }

    /**
     * Same steps as the Biología pass with Física as the key, ending with a Física sheet. Its
     * while loop adds entry kk - 1 rather than kk before moving kk on.
     */
    private TCapParaguay doParaguayFisica(final TCapParaguay tcp) {
        // sort para Fisica
        Comparator<TCapNotaExamenData> c = Collections.reverseOrder(new TCapNotaExamenFisicaComparator());
        Collections.sort(tn.getTCapNotaExamenParaguayDatas(), c);
        tn.setTCapNotaExamenParaguayRestoDatas(new ArrayList<>(tn.getTCapNotaExamenParaguayDatas()));
        // hoy - tcp
        tn.setTCapNotaExamenSelectedHere(new ArrayList<>());
        // As in the other passes, the open places are counted from tcp.getYaOk, not from the
        // lists.
        int meFaltan = inxParaguay + 0 - tcp.getYaOk();
        int j = 0;
        int kk = 1; // algun primero - inicio

        tn.getTCapNotaExamenParaguaySelectedEqual().clear();
        if (tn.getTCapNotaExamenParaguayRestoDatas().size() > 0) {
            // esta duplicado el cálculo
            int aProcesar = 1;
            for (int i = 1; i < tn.getTCapNotaExamenParaguayRestoDatas().size(); i++) {
                if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getFisica()
                        <= tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1).getFisica()) {
                    aProcesar++;
                }
            }

            // The pairwise picks need at least as many open places as the aProcesar count just
            // taken.
            if (aProcesar <= meFaltan) {
                for (int i = 1; i < tn.getTCapNotaExamenParaguayRestoDatas().size(); i++) {
                    if (meFaltan >= 0) {
                        if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getFisica()
                                < tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1).getFisica()) {
                            tn.getTCapNotaExamenParaguayDatas().addLast(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            meFaltan--;
                        } else {
                            int toEqual = tn.getTCapNotaExamenParaguayRestoDatas().get(i).getFisica();
                            if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getFisica()
                                    == toEqual) {
                                tn.getTCapNotaExamenParaguaySelectedEqual().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                meFaltan--;
                            }
                        }
                    }
                    kk = i;
                }
            }
        }

        while (meFaltan > 0) {
            if (tn.getTCapNotaExamenParaguayDatas().get(kk).getFisica()
                    <= tn.getTCapNotaExamenParaguayDatas().get(kk - 1).getFisica()) {
                // The entry added is the earlier of the two compared, kk - 1.
                tn.getTCapNotaExamenSelectedAll().addLast(tn.getTCapNotaExamenParaguayDatas().get(kk - 1));
                tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayDatas().get(kk - 1));
                meFaltan--;
                kk++;
            }
        }

        if (meFaltan != 0) {
            removeAlreadySelectedFromRestoDatas();
        }

        int xDesempatar = tn.getTCapNotaExamenParaguayDatas().size();
        if (meFaltan != 0) {
            for (int i = 1; i < tn.getTCapNotaExamenParaguayDatas().size(); i++) {
                if (tn.getTCapNotaExamenParaguayDatas().get(i).getFisica()
                        != tn.getTCapNotaExamenParaguayDatas().get(i - 1).getFisica()) {
                    tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayDatas().get(i - 1));
                    tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayDatas().get(i - 1));
                    tn.getTCapNotaExamenParaguayDatas().remove(i - 1);
                    meFaltan--;
                    if (tn.getTCapNotaExamenSelectedAll().size() == inxParaguay) {
                        break;
                    }
                    for (int k = 1; k < tn.getTCapNotaExamenParaguayDatas().size(); k++) {
                        if (tn.getTCapNotaExamenParaguayDatas().get(k).getFisica()
                                == tn.getTCapNotaExamenParaguayDatas().get(k - 1).getFisica()
                                || k + tn.getTCapNotaExamenSelectedAll().size() <= inxParaguay) {
                            continue;
                        }
                        break;
                    }
                }
            }
        }

        // opcion "f" makes wrTCapGrupoData put the Física score in column 5.
        doSheetCommon("Desempate entre Participantes para Física", "Física", "f");

        return TCapParaguay.builder().yaOk(j).xDesempatar(xDesempatar).build();
    }

    /**
     * Matemáticas pass. Unlike the earlier passes it empties ParaguayDatas after copying it, so
     * ParaguayDatas ends up holding only the entries this pass appends.
     */
    private TCapParaguay doParaguayMatematicas(final TCapParaguay tcp) {
        // sort para Matematicas
        Comparator<TCapNotaExamenData> c = Collections.reverseOrder(new TCapNotaExamenMatematicasComparator());
        Collections.sort(tn.getTCapNotaExamenParaguayDatas(), c);
        tn.setTCapNotaExamenParaguayRestoDatas(new ArrayList<>(tn.getTCapNotaExamenParaguayDatas()));
        // hoy - tcp
        tn.setTCapNotaExamenSelectedHere(new ArrayList<>());
        int meFaltan = inxParaguay + 0 - tcp.getYaOk();
        int j = 0;
        int kk = 0; // algun primero ok

        // RestoDatas already holds the sorted tie group, so clearing ParaguayDatas here does not
        // lose it for the loops below.
        tn.getTCapNotaExamenParaguayDatas().clear();
        tn.getTCapNotaExamenParaguaySelectedEqual().clear();
        if (tn.getTCapNotaExamenParaguayRestoDatas().size() > 0) {
            // esta duplicado el cálculo
            int aProcesar = 1;
            // aProcesar is counted on RestoDatas, because ParaguayDatas was just emptied.
            for (int i = 1; i < tn.getTCapNotaExamenParaguayRestoDatas().size(); i++) {
                if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getMatematicas()
                        <= tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1).getMatematicas()) {
                    aProcesar++;
                }
            }
            
            if (aProcesar <= meFaltan) {
                for (int i = 1; i < tn.getTCapNotaExamenParaguayRestoDatas().size(); i++) {
                    if (meFaltan >= 0) {
                        if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getMatematicas()
                                < tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1).getMatematicas()) {
                            tn.getTCapNotaExamenParaguayDatas().addLast(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            meFaltan--;
                        } else {
                            int toEqual = tn.getTCapNotaExamenParaguayRestoDatas().get(i).getMatematicas();
                            if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getMatematicas()
                                    == toEqual) {
                                tn.getTCapNotaExamenParaguaySelectedEqual().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                meFaltan--;
                            }
                        }
                    }
                    kk = i;
                }
            }
        }
        
        // The extra pick reads RestoDatas at kk and kk - 1, so kk must be at least 1, which holds
        // when the pairwise loop ran at least once.
        if (meFaltan >= 0) {
            if (tn.getTCapNotaExamenParaguayRestoDatas().get(kk).getMatematicas()
                    <= tn.getTCapNotaExamenParaguayRestoDatas().get(kk - 1).getMatematicas()) {
                // Unlike the earlier passes, this extra pick is also appended to ParaguayDatas.
                tn.getTCapNotaExamenParaguayDatas().addLast(tn.getTCapNotaExamenParaguayRestoDatas().get(kk));
                tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(kk));
                tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(kk));
                meFaltan--;
            }
        }
        
        // A j of 0 returns here with xDesempatar -1 and no sheet written.
        if (j == 0) {
            return TCapParaguay.builder().yaOk(j).xDesempatar(-1).build();
        }

        if (meFaltan != 0) {
            // ya están seleccionados, revisar
            removeAlreadySelectedFromRestoDatas();
        }

        // ParaguayDatas was emptied at the start, so xDesempatar counts only this pass's appends.
        int xDesempatar = tn.getTCapNotaExamenParaguayDatas().size();
        if (meFaltan != 0) {
            for (int i = 1; i < tn.getTCapNotaExamenParaguayDatas().size(); i++) {
                if (tn.getTCapNotaExamenParaguayDatas().get(i).getMatematicas()
                        != tn.getTCapNotaExamenParaguayDatas().get(i - 1).getMatematicas()) {
                    tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayDatas().get(i - 1));
                    tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayDatas().get(i - 1));
                    tn.getTCapNotaExamenParaguayDatas().remove(i - 1);
                    meFaltan--;
                    if (tn.getTCapNotaExamenSelectedAll().size() == inxParaguay) {
                        break;
                    }
                    for (int k = 1; k < tn.getTCapNotaExamenParaguayDatas().size(); k++) {
                        if (tn.getTCapNotaExamenParaguayDatas().get(k).getMatematicas()
                                == tn.getTCapNotaExamenParaguayDatas().get(k - 1).getFisica()
                                || k + tn.getTCapNotaExamenSelectedAll().size() <= inxParaguay) {
                            continue;
                        }
                        break;
                    }
                }
            }
        }

        // opcion "m" makes wrTCapGrupoData put the Matemáticas score in column 5.
        doSheetCommon("Desempate entre Participantes para Matemáticas", "Matemáticas", "m");

        return TCapParaguay.builder().yaOk(j).xDesempatar(xDesempatar).build();
    }

    /**
     * Estudios Paraguayos pass, built like the Matemáticas pass: ParaguayDatas is emptied after
     * copying, and a j of 0 returns early with xDesempatar -1.
     */
    private TCapParaguay doParaguayEstudiosParaguayos(final TCapParaguay tcp) {
        // sort para EstudiosParaguayos
        Comparator<TCapNotaExamenData> c = Collections.reverseOrder(new TCapNotaExamenEstudiosParaguayosComparator());
        Collections.sort(tn.getTCapNotaExamenParaguayDatas(), c);
        tn.setTCapNotaExamenParaguayRestoDatas(new ArrayList<>(tn.getTCapNotaExamenParaguayDatas()));
        // hoy - tcp
        tn.setTCapNotaExamenSelectedHere(new ArrayList<>());
        // The open places again come from tcp, so the value passed in sets how many students this
        // pass may pick.
        int meFaltan = inxParaguay + 0 - tcp.getYaOk();
        int j = 0;
        int kk = 0; // algun primero ok

        tn.getTCapNotaExamenParaguayDatas().clear();
        tn.getTCapNotaExamenParaguaySelectedEqual().clear();
        if (tn.getTCapNotaExamenParaguayRestoDatas().size() > 0) {
            // esta duplicado el cálculo
            int aProcesar = 1;
            for (int i = 1; i < tn.getTCapNotaExamenParaguayRestoDatas().size(); i++) {
                if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getEstudiosParaguayos()
                        <= tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1).getEstudiosParaguayos()) {
                    aProcesar++;
                }
            }
            
            if (aProcesar <= meFaltan) {
                for (int i = 1; i < tn.getTCapNotaExamenParaguayRestoDatas().size(); i++) {
                    if (meFaltan >= 0) {
                        if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getEstudiosParaguayos()
                                < tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1).getEstudiosParaguayos()) {
                            tn.getTCapNotaExamenParaguayDatas().addLast(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            meFaltan--;
                        } else {
                            int toEqual = tn.getTCapNotaExamenParaguayRestoDatas().get(i).getEstudiosParaguayos();
                            if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getEstudiosParaguayos()
                                    == toEqual) {
                                tn.getTCapNotaExamenParaguaySelectedEqual().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                meFaltan--;
                            }
                        }
                    }
                    kk = i;
                }
            }
        }
        
        // As in the Matemáticas pass, RestoDatas must hold an entry at kk - 1 for this comparison.
        if (meFaltan >= 0) {
            if (tn.getTCapNotaExamenParaguayRestoDatas().get(kk).getEstudiosParaguayos()
                    <= tn.getTCapNotaExamenParaguayRestoDatas().get(kk - 1).getEstudiosParaguayos()) {
                tn.getTCapNotaExamenParaguayDatas().addLast(tn.getTCapNotaExamenParaguayRestoDatas().get(kk));
                tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(kk));
                tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(kk));
                meFaltan--;
            }
        }

        if (j == 0) {
            return TCapParaguay.builder().yaOk(j).xDesempatar(-1).build();
        }

        if (meFaltan != 0) {
            // ya están seleccionados, revisar
            removeAlreadySelectedFromRestoDatas();
        }

        int xDesempatar = tn.getTCapNotaExamenParaguayDatas().size();
        if (meFaltan != 0) {
            for (int i = 1; i < tn.getTCapNotaExamenParaguayDatas().size(); i++) {
                if (tn.getTCapNotaExamenParaguayDatas().get(i).getEstudiosParaguayos()
                        != tn.getTCapNotaExamenParaguayDatas().get(i - 1).getEstudiosParaguayos()) {
                    tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayDatas().get(i - 1));
                    tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayDatas().get(i - 1));
                    tn.getTCapNotaExamenParaguayDatas().remove(i - 1);
                    meFaltan--;
                    if (tn.getTCapNotaExamenSelectedAll().size() == inxParaguay) {
                        break;
                    }
                    for (int k = 1; k < tn.getTCapNotaExamenParaguayDatas().size(); k++) {
                        if (tn.getTCapNotaExamenParaguayDatas().get(k).getEstudiosParaguayos()
                                == tn.getTCapNotaExamenParaguayDatas().get(k - 1).getFisica()
                                || k + tn.getTCapNotaExamenSelectedAll().size() <= inxParaguay) {
                            continue;
                        }
                        break;
                    }
                }
            }
        }

        // opcion "e" makes wrTCapGrupoData put the Estudios Paraguayos score in column 5.
        doSheetCommon("Desempate entre Participantes para Estudios Paraguayos", "Estudios Paraguayos", "e");

        return TCapParaguay.builder().yaOk(j).xDesempatar(xDesempatar).build();
    }

    /**
     * Guaraní pass, built like the Matemáticas pass with Guaraní scores as the key.
     */
    private TCapParaguay doParaguayGuarani(final TCapParaguay tcp) {
        // sort para Guarani
        Comparator<TCapNotaExamenData> c = Collections.reverseOrder(new TCapNotaExamenGuaraniComparator());
        Collections.sort(tn.getTCapNotaExamenParaguayDatas(), c);
        tn.setTCapNotaExamenParaguayRestoDatas(new ArrayList<>(tn.getTCapNotaExamenParaguayDatas()));
        // hoy - tcp
        tn.setTCapNotaExamenSelectedHere(new ArrayList<>());
        int meFaltan = inxParaguay + 0 - tcp.getYaOk();
        int j = 0;
        int kk = 0; // algun primero ok

        tn.getTCapNotaExamenParaguayDatas().clear();
        tn.getTCapNotaExamenParaguaySelectedEqual().clear();
        if (tn.getTCapNotaExamenParaguayRestoDatas().size() > 0) {
            // esta duplicado el cálculo
            int aProcesar = 1;
            for (int i = 1; i < tn.getTCapNotaExamenParaguayRestoDatas().size(); i++) {
                if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getGuarani()
                        <= tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1).getGuarani()) {
                    aProcesar++;
                }
            }
            
            if (aProcesar <= meFaltan) {
                for (int i = 1; i < tn.getTCapNotaExamenParaguayRestoDatas().size(); i++) {
                    if (meFaltan >= 0) {
                        if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getGuarani()
                                < tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1).getGuarani()) {
                            tn.getTCapNotaExamenParaguayDatas().addLast(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            meFaltan--;
                        } else {
                            int toEqual = tn.getTCapNotaExamenParaguayRestoDatas().get(i).getGuarani();
                            if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getGuarani()
                                    == toEqual) {
                                tn.getTCapNotaExamenParaguaySelectedEqual().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                meFaltan--;
                            }
                        }
                    }
                    kk = i;
                }
            }
        }
        
        // The extra pick needs kk of at least 1, as in the passes before it.
        if (meFaltan >= 0) {
            if (tn.getTCapNotaExamenParaguayRestoDatas().get(kk).getGuarani()
                    <= tn.getTCapNotaExamenParaguayRestoDatas().get(kk - 1).getGuarani()) {
                tn.getTCapNotaExamenParaguayDatas().addLast(tn.getTCapNotaExamenParaguayRestoDatas().get(kk));
                tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(kk));
                tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(kk));
                meFaltan--;
            }
        }

        if (j == 0) {
            return TCapParaguay.builder().yaOk(j).xDesempatar(-1).build();
        }

        if (meFaltan != 0) {
            // ya están seleccionados, revisar
            removeAlreadySelectedFromRestoDatas();
        }

        int xDesempatar = tn.getTCapNotaExamenParaguayDatas().size();
        if (meFaltan != 0) {
            for (int i = 1; i < tn.getTCapNotaExamenParaguayDatas().size(); i++) {
                if (tn.getTCapNotaExamenParaguayDatas().get(i).getGuarani()
                        != tn.getTCapNotaExamenParaguayDatas().get(i - 1).getGuarani()) {
                    tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayDatas().get(i - 1));
                    tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayDatas().get(i - 1));
                    tn.getTCapNotaExamenParaguayDatas().remove(i - 1);
                    meFaltan--;
                    if (tn.getTCapNotaExamenSelectedAll().size() == inxParaguay) {
                        break;
                    }
                    for (int k = 1; k < tn.getTCapNotaExamenParaguayDatas().size(); k++) {
                        if (tn.getTCapNotaExamenParaguayDatas().get(k).getGuarani()
                                == tn.getTCapNotaExamenParaguayDatas().get(k - 1).getFisica()
                                || k + tn.getTCapNotaExamenSelectedAll().size() <= inxParaguay) {
                            continue;
                        }
                        break;
                    }
                }
            }
        }

        // opcion "a" makes wrTCapGrupoData put the Guaraní score in column 5.
        doSheetCommon("Desempate entre Participantes para Guaraní", "Guaraní", "a");

        return TCapParaguay.builder().yaOk(j).xDesempatar(xDesempatar).build();
    }

    /**
     * Español pass, built like the Matemáticas pass with Español scores as the key.
     */
    private TCapParaguay doParaguayEspaniol(final TCapParaguay tcp) {
        // sort para Espaniol
        Comparator<TCapNotaExamenData> c = Collections.reverseOrder(new TCapNotaExamenEspaniolComparator());
        Collections.sort(tn.getTCapNotaExamenParaguayDatas(), c);
        tn.setTCapNotaExamenParaguayRestoDatas(new ArrayList<>(tn.getTCapNotaExamenParaguayDatas()));
        // hoy - tcp
        tn.setTCapNotaExamenSelectedHere(new ArrayList<>());
        int meFaltan = inxParaguay + 0 - tcp.getYaOk();
        int j = 0;
        int kk = 0; // algun primero ok

        tn.getTCapNotaExamenParaguayDatas().clear();
        tn.getTCapNotaExamenParaguaySelectedEqual().clear();
        if (tn.getTCapNotaExamenParaguayRestoDatas().size() > 0) {
            // esta duplicado el cálculo
            int aProcesar = 1;
            for (int i = 1; i < tn.getTCapNotaExamenParaguayRestoDatas().size(); i++) {
                if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getEspaniol()
                        <= tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1).getEspaniol()) {
                    aProcesar++;
                }
            }
            
            if (aProcesar <= meFaltan) {
                for (int i = 1; i < tn.getTCapNotaExamenParaguayRestoDatas().size(); i++) {
                    if (meFaltan >= 0) {
                        if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getEspaniol()
                                < tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1).getEspaniol()) {
                            tn.getTCapNotaExamenParaguayDatas().addLast(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                            meFaltan--;
                        } else {
                            int toEqual = tn.getTCapNotaExamenParaguayRestoDatas().get(i).getEspaniol();
                            if (tn.getTCapNotaExamenParaguayRestoDatas().get(i).getEspaniol()
                                    == toEqual) {
                                tn.getTCapNotaExamenParaguaySelectedEqual().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(i - 1));
                                meFaltan--;
                            }
                        }
                    }
                    kk = i;
                }
            }
        }
        
        // The extra pick again reads RestoDatas at kk and kk - 1.
        if (meFaltan >= 0) {
            if (tn.getTCapNotaExamenParaguayRestoDatas().get(kk).getEspaniol()
                    <= tn.getTCapNotaExamenParaguayRestoDatas().get(kk - 1).getEspaniol()) {
                tn.getTCapNotaExamenParaguayDatas().addLast(tn.getTCapNotaExamenParaguayRestoDatas().get(kk));
                tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayRestoDatas().get(kk));
                tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayRestoDatas().get(kk));
                meFaltan--;
            }
        }

        if (j == 0) {
            return TCapParaguay.builder().yaOk(j).xDesempatar(-1).build();
        }

        if (meFaltan != 0) {
            // ya están seleccionados, revisar
            removeAlreadySelectedFromRestoDatas();
        }

        int xDesempatar = tn.getTCapNotaExamenParaguayDatas().size();
        if (meFaltan != 0) {
            for (int i = 1; i < tn.getTCapNotaExamenParaguayDatas().size(); i++) {
                if (tn.getTCapNotaExamenParaguayDatas().get(i).getEspaniol()
                        != tn.getTCapNotaExamenParaguayDatas().get(i - 1).getEspaniol()) {
                    tn.getTCapNotaExamenSelectedAll().add(tn.getTCapNotaExamenParaguayDatas().get(i - 1));
                    tn.getTCapNotaExamenSelectedHere().add(tn.getTCapNotaExamenParaguayDatas().get(i - 1));
                    tn.getTCapNotaExamenParaguayDatas().remove(i - 1);
                    meFaltan--;
                    if (tn.getTCapNotaExamenSelectedAll().size() == inxParaguay) {
                        break;
                    }
                    for (int k = 1; k < tn.getTCapNotaExamenParaguayDatas().size(); k++) {
                        if (tn.getTCapNotaExamenParaguayDatas().get(k).getGuarani()
                                == tn.getTCapNotaExamenParaguayDatas().get(k - 1).getFisica()
                                || k + tn.getTCapNotaExamenSelectedAll().size() <= inxParaguay) {
                            continue;
                        }
                        break;
                    }
                }
            }
        }

        // opcion "n" makes wrTCapGrupoData put the Español score in column 5.
        doSheetCommon("Desempate entre Participantes para Guaraní", "Guaraní", "n");

        return TCapParaguay.builder().yaOk(j).xDesempatar(xDesempatar).build();
    }

    /**
     * Writes one student row at rowStart + alumno: five identity columns, then either the group
     * sum and all seven subjects for "all", or one subject column for a single-letter option.
     * Example: "all" places Biología in column 6 through Español in column 12, matching the header
     * of doSheetCommonAll; "q" places Química in column 5.
     */
    private void wrTCapGrupoData(final Sheet sheet, final int alumno, final int rowStart,
            final List<TCapNotaExamenData> tnl, final String opcion) {
        // The row index depends only on rowStart and the list position, so alumno must be a valid
        // index into tnl.
        Row row04 = sheet.createRow(rowStart + alumno); // row04
        Cell cell = row04.createCell(0);
        cell.setCellValue(tnl.get(alumno).getId());
        cell.setCellStyle(cstR);
        cell = row04.createCell(1);
        cell.setCellValue(tnl.get(alumno).getCorreo());
        cell.setCellStyle(cstL);
        cell = row04.createCell(2);
        cell.setCellValue(tnl.get(alumno).getNiu());
        cell.setCellStyle(cstL);
        cell = row04.createCell(3);
        cell.setCellValue(tnl.get(alumno).getDi());
        cell.setCellStyle(cstL);
        cell = row04.createCell(4);
        cell.setCellValue(tnl.get(alumno).getNombre());
        cell.setCellStyle(cstL);

        // col tracks the next free column, so the chosen scores stack left to right in the order
        // tested below.
        int col = -1;
        if ("all".equals(opcion)) {
            cell = row04.createCell(5);
            cell.setCellValue(tnl.get(alumno).getNotaGrupo());
            cell.setCellStyle(cst3dR);
            col = 6;
        } else {
            col = 5;
        }

        // Each matching test writes one column and moves col on; the single-letter options are b,
        // q, f, m, e, a and n, and any other value writes only the identity columns.
        if ("b".equals(opcion) || "all".equals(opcion)) {
            cell = row04.createCell(col);
            cell.setCellValue(tnl.get(alumno).getBiologia());
            cell.setCellStyle(cst3dR);
            col++;
        }
        if ("q".equals(opcion) || "all".equals(opcion)) {
            cell = row04.createCell(col);
            cell.setCellValue(tnl.get(alumno).getQuimica());
            cell.setCellStyle(cst3dR);
            col++;
        }
        if ("f".equals(opcion) || "all".equals(opcion)) {
            cell = row04.createCell(col);
            cell.setCellValue(tnl.get(alumno).getFisica());
            cell.setCellStyle(cst3dR);
            col++;
        }
        if ("m".equals(opcion) || "all".equals(opcion)) {
            cell = row04.createCell(col);
            cell.setCellValue(tnl.get(alumno).getMatematicas());
            cell.setCellStyle(cst3dR);
            col++;
        }
        if ("e".equals(opcion) || "all".equals(opcion)) {
            cell = row04.createCell(col);
            cell.setCellValue(tnl.get(alumno).getEstudiosParaguayos());
            cell.setCellStyle(cst3dR);
            col++;
        }
        if ("a".equals(opcion) || "all".equals(opcion)) {
            cell = row04.createCell(col);
            cell.setCellValue(tnl.get(alumno).getGuarani());
            cell.setCellStyle(cst3dR);
            col++;
        }
        // Español is the last column, so col is not moved on.
        if ("n".equals(opcion) || "all".equals(opcion)) {
            cell = row04.createCell(col);
            cell.setCellValue(tnl.get(alumno).getEspaniol());
            cell.setCellStyle(cst3dR);
        }
    }

    /**
     * Adds a student's points per subject from answer blocks of the 100 questions and stores the
     * total in notaGrupo. Answer i counts only when it is non-null and above 0. Blocks: 0-19
     * Biología and 20-39 Química at 20 points, 40-54 Física and 55-69 Matemáticas at 15, and 70-79
     * Estudios Paraguayos, 80-89 Guaraní and 90-99 Español at 10, for a top of 1550.
     */
    private void doGrupoData(final int alumno) {
        int suma = 0;

        // cálculo de la respuestas
        for (int i = 0; i < 20; i++) {
            // A null answer is skipped, so a blank earns nothing, the same as an answer of 0 or
            // below.
            if (tn.getTCapNotaExamenDatas().get(alumno).getRespuestas().get(i) == null) {
                continue;
            } else if (tn.getTCapNotaExamenDatas().get(alumno).getRespuestas().get(i) > 0) {
                suma = suma + 20;
                // Subject fields are added to, not set, so they hold only this call's points when
                // they start at 0.
                tn.getTCapNotaExamenDatas().get(alumno).setBiologia(tn.getTCapNotaExamenDatas().get(alumno).getBiologia() + 20);
            }
        }

        // Only the inner bound decides: Química is scored only with more than 40 questions.
        // doGrupoData runs only from doParaguay, after doParaGuayIngreso has required exactly 100
        // questions, so every block is scored there.
        if (tn.getNumPreguntas() > 19) {
            if (tn.getNumPreguntas() > 40) {
                for (int i = 20; i < 40; i++) {
                    if (tn.getTCapNotaExamenDatas().get(alumno).getRespuestas().get(i) == null) {
                        continue;
                    } else if (tn.getTCapNotaExamenDatas().get(alumno).getRespuestas().get(i) > 0) {
                        suma = suma + 20;
                        tn.getTCapNotaExamenDatas().get(alumno).setQuimica(tn.getTCapNotaExamenDatas().get(alumno).getQuimica() + 20);
                    }
                }
            }
        }

        // Física is scored only with more than 55 questions.
        if (tn.getNumPreguntas() > 39) {
            if (tn.getNumPreguntas() > 55) {
                for (int i = 40; i < 55; i++) {
                    if (tn.getTCapNotaExamenDatas().get(alumno).getRespuestas().get(i) == null) {
                        continue;
                    } else if (tn.getTCapNotaExamenDatas().get(alumno).getRespuestas().get(i) > 0) {
                        suma = suma + 15;
                        tn.getTCapNotaExamenDatas().get(alumno).setFisica(tn.getTCapNotaExamenDatas().get(alumno).getFisica() + 15);
                    }
                }
            }
        }

        // Matemáticas is scored only with more than 70 questions.
        if (tn.getNumPreguntas() > 54) {
            if (tn.getNumPreguntas() > 70) {
                for (int i = 55; i < 70; i++) {
                    if (tn.getTCapNotaExamenDatas().get(alumno).getRespuestas().get(i) == null) {
                        continue;
                    } else if (tn.getTCapNotaExamenDatas().get(alumno).getRespuestas().get(i) > 0) {
                        suma = suma + 15;
                        tn.getTCapNotaExamenDatas().get(alumno).setMatematicas(tn.getTCapNotaExamenDatas().get(alumno).getMatematicas() + 15);
                    }
                }
            }
        }

        // Estudios Paraguayos
        if (tn.getNumPreguntas() > 69) {
            // Estudios Paraguayos is scored only with more than 80 questions.
            if (tn.getNumPreguntas() > 80) {
                for (int i = 70; i < 80; i++) {
                    if (tn.getTCapNotaExamenDatas().get(alumno).getRespuestas().get(i) == null) {
                        continue;
                    } else if (tn.getTCapNotaExamenDatas().get(alumno).getRespuestas().get(i) > 0) {
                        suma = suma + 10;
                        tn.getTCapNotaExamenDatas().get(alumno).setEstudiosParaguayos(tn.getTCapNotaExamenDatas().get(alumno).getEstudiosParaguayos() + 10);
                    }
                }
            }
        }

        // Lengua guaraní
        if (tn.getNumPreguntas() > 79) {
            // Guaraní is scored only with more than 90 questions.
            if (tn.getNumPreguntas() > 90) {
                for (int i = 80; i < 90; i++) {
                    if (tn.getTCapNotaExamenDatas().get(alumno).getRespuestas().get(i) == null) {
                        continue;
                    } else if (tn.getTCapNotaExamenDatas().get(alumno).getRespuestas().get(i) > 0) {
                        suma = suma + 10;
                        tn.getTCapNotaExamenDatas().get(alumno).setGuarani(tn.getTCapNotaExamenDatas().get(alumno).getGuarani() + 10);
                    }
                }
            }
        }

        // castellano / lengua española
        for (int i = 90; i < 100; i++) {
            // The Español block has no question-count guard, so respuestas must hold at least 100
            // entries.
            if (tn.getTCapNotaExamenDatas().get(alumno).getRespuestas().get(i) == null) {
                continue;
            } else if (tn.getTCapNotaExamenDatas().get(alumno).getRespuestas().get(i) > 0) {
                suma = suma + 10;
                tn.getTCapNotaExamenDatas().get(alumno).setEspaniol(tn.getTCapNotaExamenDatas().get(alumno).getEspaniol() + 10);
            }
        }

        // notaGrupo is set from the local sum, so it is replaced rather than added to, and it is
        // what the Suma Grupo column shows. Example: 10 right in Biología, 5 in Física and 3 in
        // Español give 200 + 75 + 30 = 305.
        tn.getTCapNotaExamenDatas().get(alumno).setNotaGrupo(suma);
    }
}
