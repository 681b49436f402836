package com.midanix.tcap.db.imports;

/**
 * Copia de la base de datos de escritorio (Derby) al esquema de MariaDB durante RunFlyway
 */
public class DerbyToMariaExporter {

	// Carpeta de la base de datos Derby (null: no hay nada que copiar)
	public static String derbyDb;
	// Clave de Derby; al crear el esquema, la clave inicial de la cuenta ("1234")
	public static String derbyPassword;
	// Correo del usuario
	public static String derbyUsername;

}
