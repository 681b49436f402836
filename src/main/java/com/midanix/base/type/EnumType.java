/*
 * Maps an enum to a CHAR column through three methods found by reflection on the enum named in the
 * mapping parameters. Hibernate must call setParameterValues first; until then the Method fields
 * are null and reads or writes cannot work. Reading trims the column value and converts it with
 * the enum's static lookup, writing stores the instance's own code. Values are treated as
 * immutable, so copying, caching and merging hand back the same object.
 */
package com.midanix.base.type;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;

/**
 * Tipo de Hibernate para los enumerados guardados por su código (CHAR): el enumerado del parámetro
 * "enumClass" da String toValue(), static fromValue(String) y static defaultValue(). Una columna
 * nula se lee como null y un código desconocido como defaultValue().
 */
public class EnumType implements UserType, ParameterizedType {

	private Class<? extends Enum<?>> enumClass;
	private Method toValue;
	private Method fromValue;
	private Method defaultValue;

	@Override
	@SuppressWarnings("unchecked")
	public void setParameterValues(final Properties parameters) {
		try {
			// An unknown class name, or an enum without one of the three methods, ends in a
			// HibernateException naming the value given.
			enumClass = (Class<? extends Enum<?>>) Class.forName(parameters.getProperty("enumClass"));
			toValue = enumClass.getMethod("toValue");
			fromValue = enumClass.getMethod("fromValue", String.class);
			defaultValue = enumClass.getMethod("defaultValue");
		} catch (final ReflectiveOperationException e) {
			throw new HibernateException("enumClass " + parameters.getProperty("enumClass"), e);
		}
	}

	@Override
	public int[] sqlTypes() {
		return new int[] {Types.CHAR};
	}

	@Override
	public Class<?> returnedClass() {
		return enumClass;
	}

	@Override
	public Object nullSafeGet(final ResultSet rs, final String[] names, final SharedSessionContractImplementor session,
			final Object owner) throws SQLException {
		final String codigo = rs.getString(names[0]);
		try {
			if (null == codigo) {
				return null;
			}
			// Trimmed because CHAR columns are space-padded: a stored "A  " is looked up as "A";
			// when the lookup returns null, the enum's default value is used instead.
			final Object valor = fromValue.invoke(null, codigo.trim());
			return null == valor ? defaultValue.invoke(null) : valor;
		} catch (final ReflectiveOperationException e) {
			throw new HibernateException(e);
		}
	}

	@Override
	public void nullSafeSet(final PreparedStatement st, final Object value, final int index,
			final SharedSessionContractImplementor session) throws SQLException {
		try {
			// A null enum and an enum whose code is null are both written as SQL NULL.
			final Object codigo = null == value ? null : toValue.invoke(value);
			if (null == codigo) {
				st.setNull(index, Types.CHAR);
			} else {
				st.setString(index, codigo.toString());
			}
		} catch (final ReflectiveOperationException e) {
			throw new HibernateException(e);
		}
	}

	@Override
	public boolean equals(final Object x, final Object y) {
		return Objects.equals(x, y);
	}

	@Override
	public int hashCode(final Object x) {
		return Objects.hashCode(x);
	}

	@Override
	public Object deepCopy(final Object value) {
		return value;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public Serializable disassemble(final Object value) {
		return (Serializable) value;
	}

	@Override
	public Object assemble(final Serializable cached, final Object owner) {
		return cached;
	}

	@Override
	public Object replace(final Object original, final Object target, final Object owner) {
		return original;
	}

}
