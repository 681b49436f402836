/*
 * XStream converter that writes a map of string keys to dates as one child element per entry,
 * named by the key and holding the date formatted by Misc.formatDate. It reads such children back
 * into a new HashMap, parsing each element's text with Misc.parseDate.
 */
package com.midanix.components.misc;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MapDateConverter implements Converter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(final Class type) {
		// Claims every Map type, while marshal then treats each key as an element name and each
		// value as a Date.
		return Map.class.isAssignableFrom(type);
	}

	public void marshal(final Object value, final HierarchicalStreamWriter writer, final MarshallingContext context) {
		@SuppressWarnings("unchecked")
		Map<String, Date> map = (Map<String, Date>) value;
		
		for (Map.Entry<String, Date> entry : map.entrySet()) {
			writer.startNode(entry.getKey());
			writer.setValue(Misc.formatDate(entry.getValue()));
			writer.endNode();
		}
	}

	public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
		Map<String, Date> map = new HashMap<String, Date>();

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// The node name becomes the key, so a repeated element name overwrites the earlier
			// entry.
			map.put(reader.getNodeName(), Misc.parseDate(reader.getValue()));
			reader.moveUp();
		}

		return map;
	}
}
