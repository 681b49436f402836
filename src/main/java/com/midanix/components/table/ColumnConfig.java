package com.midanix.components.table;

import com.midanix.base.exception.NotImplementedException;
import com.midanix.components.misc.MiscComponent;

import java.lang.reflect.Field;

/**
 * Configuration for a column in the table. If you use a Field get the size and number of decimals
 * with a length is working to establish decimal_precision. Too works to put the size
 * maximum of a string.
 */
public class ColumnConfig {

	/** Name of the table column */
	private String name;
	/** Associate Field it can obtain the configuration */
	private final Field field;
	/** Field Class name or type of the column */
	private final Class<?> type;
	/** Indicates if the column will be editable */
	private final boolean editable;
	/** For with less exact way of searching for the length */
	private final int length;
	/** Number of decimal places */
	private final int scale;

	/**
	 * Defines the name if a column type will be Object and no its editable.
	 *
	 * @param columnName
	 *            Name of the column
	 */
	public ColumnConfig(final String columnName) {
		this(columnName, Object.class, false);
	}

	/**
	 * Defines the name and the type of a column will and no its editable.
	 *
	 * @param columnName
	 *            Name of the column
	 * @param type
	 *            Type of the column
	 */
	public ColumnConfig(final String columnName, final Class<?> type) {
		this(columnName, type, false);
	}

	/**
	 * Defines the name, the type and size of a column will and no its editable.
	 *
	 * @param columnName
	 *            Name of the column
	 * @param type
	 *            Type of the column
	 * @param length
	 *            Size of the column
	 */
	public ColumnConfig(final String columnName, final Class<?> type, final int length) {
		this(columnName, type, false, length, 0);
	}


	/**
	 * Defines the name, the type, the size and the number of decimals of a column will and no its editable.
	 *
	 * @param columnName
	 *            Column name
	 * @param type
	 *            Column type
	 * @param length
	 *            Size of the column
	 * @param scale
	 *            Number of decimals
	 */
	public ColumnConfig(final String columnName, final Class<?> type, final int length, final int scale) {
		this(columnName, type, false, length, scale);
	}

	/**
	 * Defines the name and Field. The column will not be editable.
	 * To change the name use the method <b>updateColumnName(column, name)</b> of the model.
	 *
	 * @param columnName
	 *            Name of the column
	 * @param fieldClass
	 *            Class that contains the field
	 * @param fieldName
	 *            Name of the field to take the configuration
	 */
	public ColumnConfig(final String columnName, final Class<?> fieldClass, final String fieldName) {
		this(columnName, fieldClass, fieldName, false);
	}

	/**
	 * Defines the name and the type of a column.
	 *
	 * @param columnName
	 *            Name of the column
	 * @param type
	 *            Type of the column
	 * @param editable
	 *            Value for see if you can edit the field in the table
	 */
	public ColumnConfig(final String columnName, final Class<?> type, final boolean editable) {
		this(columnName, type, editable, 0, 0);
	}

	/**
	 * Defines the name and the type of a column.
	 *
	 * @param columnName
	 *            Name of the column
	 * @param type
	 *            Type of the column
	 * @param editable
	 *            Value for see if you can edit the field in the table
	 * @param length
	 *            Size of the column
	 * @param scale
	 *            Number of decimals
	 */
	public ColumnConfig(final String columnName, final Class<?> type, final boolean editable, final int length, final int scale) {
		this.name = columnName;
		this.field = null;
		this.type = type;
		this.editable = editable;
		this.length = length;
		this.scale = scale;
	}

	/**
	 * Defines the name and Field.
	 * To change the name use the method <b>updateColumnName(column, name)</b> of the model.
	 *
	 * @param columnName
	 *            Name of the column
	 * @param fieldClass
	 *            Class that contains the field
	 * @param fieldName
	 *            Name of the field to take the configuration
	 * @param editable
	 *            Value for see if you can edit the field in the table
	 */
	public ColumnConfig(final String columnName, final Class<?> fieldClass, final String fieldName,
			final boolean editable) {
		this.name = columnName;
		this.type = null;
		this.editable = editable;
		this.length = 0;
		this.scale = 0;
		try {
			// A missing field fails at construction time, not later when the column is used.
			this.field = fieldClass.getDeclaredField(fieldName);
		} catch (final Exception e) {
			throw new NotImplementedException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Obtained the string length of the column configuration.
	 *
	 * @return String length of the column
	 */
	public Integer getTextLenght() {
		// The text length comes from the field when there is one, otherwise from a positive
		// length. Null means there is no limit.
		if (this.field != null) {
			return MiscComponent.getTextLength(this.field.getDeclaringClass(), this.field.getName());
		} else if (this.length > 0) {
			return this.length;
		} else {
			return null;
		}
	}

	/**
	 * Obtained the column name
	 *
	 * @return Column name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Set the column name
	 *
	 * @param columnName
	 *            New column name
	 */
	public void setName(final String columnName) {
		this.name = columnName;
	}

	/**
	 * Obtained the integer length of the column configuration.
	 * @return Integer length
	 */
	public Integer getIntegerLength() {
		if (this.field != null) {
			return MiscComponent.getIntegerLength(this.field.getDeclaringClass(), this.field.getName());
		} else if (this.length > 0) {
			return this.length;
		} else {
			return null;
		}
	}

	/**
	 * Obtained the length of the decimal part of the column configuration.
	 *
	 * @return Length of the decimal part
	 */
	public Integer getFractionLength() {
		// Without a field, the scale is returned only when a length is also set, so a scale with
		// length 0 yields null.
		if (this.field != null) {
			return MiscComponent.getFractionLength(this.field.getDeclaringClass(), this.field.getName());
		} else if (this.length > 0) {
			return this.scale;
		} else {
			return null;
		}
	}

	/**
	 * Obtained the type of the column
	 * @return Type of the column
	 */
	public Class<?> getType() {
		// A type of null marks a column built from a field; the field's declared type is used
		// instead.
		if (this.type == null) {
			return this.field.getType();
		} else {
			return this.type;
		}
	}

	/**
	 * Indicates if the column is editable
	 *
	 * @return If the column is editable
	 */
	public boolean isEditable() {
		return this.editable;
	}
}
