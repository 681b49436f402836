package com.midanix.components.misc;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formateador de fechas para serialización con Xstream
 */
public class DateConverter implements Converter {

	private final SimpleDateFormat dateFormat;
	private final SimpleDateFormat oldDateFormat;

	public DateConverter() {
		super();
		// SimpleDateFormat is not thread-safe, so one converter instance must not be shared by
		// concurrent marshalling.
		dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		// Fixed English locale so day and month names in the older toString-style text parse
		// whatever the default locale is.
		oldDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
	}

	/**
	 * Indica si se puede convertir de un tipo de objeto a otro
	 *
	 * @param type Tipo de objeto
	 * @return Verdadero si se puede convertir el objeto
	 */
	@Override
	public boolean canConvert(final Class type) {
		return Date.class.isAssignableFrom(type);
	}

	/**
	 * Pasa a cadena el objeto
	 *
	 * @param source Objeto a convertir
	 * @param writer HierarchicalStreamWriter
	 * @param context MarshallingContext
	 */
	@Override
	public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
		// Writes only day, month and year, so the time of day is lost; 15/03/2021 comes back as
		// midnight of that day.
		writer.setValue(dateFormat.format(source));
	}

	/**
	 * Recupera el objeto a partir de la cadena de texto creada con
	 * <code>marshal</code>
	 *
	 * @param reader HierarchicalStreamReader
	 * @param context UnmarshallingContext
	 * @return Objeto recuperado
	 */
	@Override
	public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
		try {
			// Intentar formato nuevo
			return dateFormat.parse(reader.getValue());
		} catch (Exception e) {
			try {
				// Reached only when the day/month/year form fails; if this also fails, the
				// exception thrown carries the first parse error, not this one.
				return oldDateFormat.parse(reader.getValue());
			} catch (ParseException e1) {
				throw new ConversionException(e.getMessage(), e);
			}
		}
	}
}
