/*
 * Serializable report preferences, stored by XStream under the alias ReportBean: an output format
 * and a target file or folder.
 */
package com.midanix.components.form.report;

import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Bean genérico para cargar las preferencias sobre los listados en los formularios
 */
@XStreamAlias("ReportBean")
public class ReportBean implements Serializable {

  private static final long serialVersionUID = -1949257981392808234L;

  @Getter
  @Setter
  protected EnumData.FormatoListado formato;

  @Getter
  @Setter
  protected String fichero;

  public ReportBean() {
    // Defaults to PDF output in the user's default folder until the setters change them.
    super();
    setFormato(EnumData.FormatoListado.PDF);
    setFichero(Misc.getDefaultUserFolder());
  }
}
