/*
 * Writes the current auditor user name into a session variable on the JDBC connection behind the
 * current Hibernate session. setUser escapes the name with the dialect's escapeLiteral, called by
 * reflection, and quotes it into the SET statement. update then runs that statement on the
 * connection that doWork hands over.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.dao.jpa.AuditorAwareImpl;

import io.hypersistence.utils.hibernate.util.ReflectionUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Session;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;

public class CustomSessionRepositoryImpl implements CustomSessionRepository {
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public void setUser() {
        final Session session = entityManager.unwrap( Session.class );
        final Dialect dialect = session.getSessionFactory().unwrap( SessionFactoryImplementor.class ).getJdbcServices().getDialect();
        session.doWork( ( connection ) -> update( connection, String.format( "SET @logged_user = '%s'", ( String ) ReflectionUtils.invokeMethod( dialect, "escapeLiteral", AuditorAwareImpl.USER ) ) ) );
    }

    /**
     * Prints the failure and rethrows it, so the error still propagates out of doWork.
     */
    private void update( final Connection connection, final String query ) throws SQLException {
        try( Statement st = connection.createStatement() ){
            st.executeUpdate( query );
        } catch( SQLException e ) {
            e.printStackTrace();
            throw e;
        }
    }

}
