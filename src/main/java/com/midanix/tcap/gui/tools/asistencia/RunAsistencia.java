package com.midanix.tcap.gui.tools.asistencia;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.FileMisc;
import com.midanix.tcap.gui.misc.ProcessHandler;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.zaxxer.nuprocess.NuProcessBuilder;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class RunAsistencia {

    public String run(final AsParams params) {
        new File(AsParams.RESULTADOS).delete();
        return execProgram(params.getParamsList());
    }

    public static List<AsResultado> getResultFromCsv(final String fichero) {
        List<AsResultado> lista = new ArrayList<>();
        CSVParser parser = new CSVParserBuilder()
                .withSeparator(';')
                .withEscapeChar('\u0000')
                .build();
        try (FileReader fileReader = new FileReader(fichero, Charset.forName(FileMisc.getFileEncoding(fichero)))) {
            try (CSVReader reader = new CSVReaderBuilder(fileReader)
                    .withCSVParser(parser)
                    .withSkipLines(1)
                    .build()) {
                String[] linea;
                AsResultado resultado = null;
                List<AsAlumno> alumnos = new ArrayList<>();
                String cursoIdFecha;
                // Consecutive rows with the same cursoIdFecha form one result
                while ((linea = reader.readNext()) != null) {
                    cursoIdFecha = linea[0];
                    if (resultado == null || !cursoIdFecha.equals(resultado.getCursoIdFecha())) {
                        if (resultado != null) {
                            resultado.setAlumnos(alumnos);
                            lista.add(resultado);
                        }
                        resultado = new AsResultado();
                        resultado.setCursoIdFecha(cursoIdFecha);
                        alumnos = new ArrayList<>();
                    }
                    AsAlumno alu = new AsAlumno();
                    alu.setIdentificador(linea[1]);
                    alu.setAsiste(linea[2]);
                    alu.setError(linea[3]);
                    alumnos.add(alu);
                }
                if (resultado != null) {
                    resultado.setAlumnos(alumnos);
                    lista.add(resultado);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lista;
    }


    public String execProgram(final List<String> lista) {
        int retorno;
        synchronized (this) {
            try {
                NuProcessBuilder builder = new NuProcessBuilder(lista);
                ProcessHandler handler = new ProcessHandler();
                builder.setProcessListener(handler);
                builder.start();
                handler.waitForExit();
                retorno = handler.getExitCode();
                if (!handler.getStderr().isEmpty()) {
                    System.err.println(handler.getStderr());
                    if (!new File(AsParams.RESULTADOS).exists()) {
                        throw new InfrastructureException("execProgram");
                    }
                }
                return String.valueOf(retorno);
            } catch (Exception e) {
                throw new InfrastructureException(e);
            }
        }
    }

    public static void main(String[] args) {
        new RunAsistencia().run(new AsParams());
    }
}
