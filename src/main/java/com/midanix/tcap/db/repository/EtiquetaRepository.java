/*
 * Spring Data repository for tags, keyed by their name; methods are read-only unless they declare
 * otherwise.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Etiqueta;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional( readOnly = true )
public interface EtiquetaRepository extends JpaRepository< Etiqueta, String >, CustomEtiquetaRepository {
    @Modifying
    @Transactional
    @Query( "DELETE FROM Etiqueta\n"
            + "      WHERE nombre IN :etiquetas\n" )
    void delete( List< String > etiquetas );
}
