package com.midanix.tcap.db.repository;

/**
 * Mixed into UsuarioRepository; call before changes the audit triggers should attribute.
 */
public interface CustomSessionRepository {

	/**
	 * Pone el usuario de la sesión (@logged_user) para los disparadores de auditoría
	 */
	void setUser();

}
