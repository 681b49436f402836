package com.midanix.base.dao.jpa;

import java.util.Optional;

import org.springframework.data.domain.AuditorAware;

/**
 * Usuario de auditoría: la cuenta con la que se conectó (fijada al iniciar sesión).
 */
public class AuditorAwareImpl implements AuditorAware<String> {

	public static String USER;

	@Override
	public Optional<String> getCurrentAuditor() {
		// Empty rather than null until USER is set at login, so auditing then has no current user.
		return Optional.ofNullable(USER);
	}
}
