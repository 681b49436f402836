package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Alumno;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

// Los métodos del alumno están en CustomAlumnoRepository(Impl), que se añade aquí cuando compile
@Repository
@Transactional(readOnly = true)
public interface AlumnoRepository extends JpaRepository<Alumno, Long> {
}
