/*
 * Holds one student's row from an attendance results file, as filled from CSV columns by
 * RunAsistencia: identifier, raw attendance value and error text.
 */
package com.midanix.tcap.gui.tools.asistencia;

import com.midanix.tcap.db.type.EstadoAsistencia;

import java.io.Serial;
import java.io.Serializable;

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
public class AsAlumno implements Serializable {
    @Serial
    private static final long serialVersionUID = 4970789198021501757L;

    /**
     * Equality and hash code use only this identifier, so rows for one student compare equal
     * whatever their attendance or error.
     */
    @EqualsAndHashCode.Include
    private String identificador;
    private String asiste;
    private String error;

    public EstadoAsistencia getEstado() {
        // Derived on each call from the raw text, never stored.
        return EstadoAsistencia.fromValue(this.asiste);
    }
}
