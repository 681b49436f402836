/*
 * Groups the student rows of one class session under cursoIdFecha; RunAsistencia builds one per
 * run of consecutive CSV rows sharing that key, and equality uses only the key.
 */
package com.midanix.tcap.gui.tools.asistencia;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
public class AsResultado implements Serializable {
    @Serial
    private static final long serialVersionUID = 6353963809518129878L;
    @EqualsAndHashCode.Include
    private String cursoIdFecha;

    private List<AsAlumno> alumnos;
}
