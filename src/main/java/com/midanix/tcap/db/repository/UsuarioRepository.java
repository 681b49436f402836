package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Usuario;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only by default; setUser comes from the CustomSessionRepository fragment.
 */
@Repository
@Transactional(readOnly = true)
public interface UsuarioRepository extends JpaRepository<Usuario, Long>, CustomSessionRepository {

	/**
	 * El usuario de la cuenta, con sus grupos (se leen después de la llamada)
	 */
	@Query("SELECT DISTINCT u FROM Usuario u LEFT JOIN FETCH u.grupos WHERE u.codigo = :codigo")
	Optional<Usuario> findByCodigo(String codigo);

	/**
	 * Native SQL on the join table; coordinador is stored as the character 'T'.
	 */
	@Query(value = "SELECT COUNT(*) FROM usuario_grupo WHERE usuario_id = :idUsuario AND grupo_id = :idGrupo AND coordinador = 'T'",
			nativeQuery = true)
	long countCoordinador(Long idUsuario, Long idGrupo);

	/**
	 * Si el usuario coordina el grupo
	 */
	default boolean isCoordinador(final Long idUsuario, final Long idGrupo) {
		// Any matching row means coordinator; zero rows, including an unknown user or group, gives
		// false.
		return countCoordinador(idUsuario, idGrupo) > 0;
	}

}
