/*
 * Envers revision entity that also records which user made the change. Each revision gets an
 * identity-generated number and a timestamp. The nested listener fills in the user name whenever
 * Envers creates a revision.
 */
package com.midanix.tcap.db.entity;

import com.midanix.base.dao.jpa.AuditorAwareImpl;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionListener;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;

/**
 * Revisión de Envers con el usuario que hizo el cambio (tabla revision_info)
 */
@Entity
@RevisionEntity(RevisionInfo.Listener.class)
@Table(name = "revision_info")
@Getter
@Setter
public class RevisionInfo implements Serializable {

	private static final long serialVersionUID = 2419805553373518313L;

	/**
	 * Revision number, taken from the database identity column when the revision is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@RevisionNumber
	private int id;

	/**
	 * Set by Envers when the revision is created, as a long of milliseconds since the epoch.
	 */
	@Column(name = "timestamp")
	@RevisionTimestamp
	private long timestamp;

	@Column(name = "user_name", length = 128)
	private String userName;

	// Anota en cada revisión el usuario de la sesión
	public static class Listener implements RevisionListener {
		/**
		 * Called by Envers for each new revision, before it is saved. It copies the static
		 * AuditorAwareImpl.USER value at that moment into the revision, so the user name is
		 * whatever that field holds then.
		 */
		@Override
		public void newRevision(final Object revisionEntity) {
			((RevisionInfo) revisionEntity).setUserName(AuditorAwareImpl.USER);
		}
	}

}
