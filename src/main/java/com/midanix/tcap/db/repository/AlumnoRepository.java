/*
 * Read-only Spring Data repository for students, with the extra operations of
 * CustomAlumnoRepository merged into it.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Alumno;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface AlumnoRepository extends JpaRepository<Alumno, Long>, CustomAlumnoRepository {
}
