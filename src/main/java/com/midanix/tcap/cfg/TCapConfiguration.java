package com.midanix.tcap.cfg;

import com.midanix.base.dao.jpa.AuditorAwareImpl;
import com.midanix.tcap.gui.main.TCap;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Configuración de Spring: MariaDB, JPA con Hibernate y Envers, transacciones y repositorios.
 * La conexión es la de la sesión iniciada: TCap.URL, USER y PASSWORD, que TCap fija justo antes
 * de crear el contexto.
 */
@Configuration
@EnableTransactionManagement
@EnableJpaRepositories("com.midanix.tcap.db.repository")
public class TCapConfiguration {

	/**
	 * The pool is closed with the context, which releases its connections.
	 */
	@Bean(destroyMethod = "close")
	public BasicDataSource dataSource() {
		final BasicDataSource dataSource = new BasicDataSource();
		dataSource.setDriverClassName("org.mariadb.jdbc.Driver");
		// The session values are read once, when the bean is created; changing them later does not
		// affect this pool.
		dataSource.setUrl(TCap.URL);
		dataSource.setUsername(TCap.USER);
		dataSource.setPassword(TCap.PASSWORD);
		// Usuario de las revisiones de Envers y de los disparadores de auditoría
		AuditorAwareImpl.USER = TCap.USER;
		return dataSource;
	}

	@Bean
	public LocalContainerEntityManagerFactoryBean entityManagerFactory(final DataSource dataSource) {
		final LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
		factory.setDataSource(dataSource);
		// Only classes in this package are mapped as entities.
		factory.setPackagesToScan("com.midanix.tcap.db.entity");
		factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
		factory.setJpaProperties(jpaProperties());
		return factory;
	}

	// Los nombres físicos en snake_case que usa el SQL nativo, y las tablas de Envers (sufijo _audit,
	// revision_id, revision_type, marcas _mod con el nombre de la columna). Otros ajustes de Hibernate
	// (p. ej. hibernate.hbm2ddl.auto) se pueden dar como propiedades del sistema
	static Properties jpaProperties() {
		final Properties properties = new Properties();
		// The MariaDB 10.3 dialect is the one that supports sequences, which alu_sequence and its
		// column default rely on.
		properties.setProperty("hibernate.dialect", "org.hibernate.dialect.MariaDB103Dialect");
		properties.setProperty("hibernate.physical_naming_strategy", "org.hibernate.boot.model.naming.CamelCaseToUnderscoresNamingStrategy");
		// These Envers names must match the audit tables as they exist in the database, or audited
		// writes fail.
		properties.setProperty("org.hibernate.envers.audit_table_suffix", "_audit");
		properties.setProperty("org.hibernate.envers.revision_field_name", "revision_id");
		properties.setProperty("org.hibernate.envers.revision_type_field_name", "revision_type");
		properties.setProperty("org.hibernate.envers.modified_flag_suffix", "_mod");
		properties.setProperty("org.hibernate.envers.modified_column_naming_strategy", "improved");
		return properties;
	}

	@Bean
	public PlatformTransactionManager transactionManager(final EntityManagerFactory entityManagerFactory) {
		// It is bound to the same factory, so repositories and transactional code share one entity
		// manager per transaction.
		return new JpaTransactionManager(entityManagerFactory);
	}

}
