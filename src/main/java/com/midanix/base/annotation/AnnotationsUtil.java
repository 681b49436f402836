package com.midanix.base.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

/**
 * Lectura de las anotaciones de los campos.
 */
public final class AnnotationsUtil {

	/**
	 * Stateless, so one shared instance serves every caller.
	 */
	private static final AnnotationsUtil INSTANCE = new AnnotationsUtil();

	private AnnotationsUtil() {
	}

	public static AnnotationsUtil getInstance() {
		return INSTANCE;
	}

	/** Anotación del campo (también heredado) o null */
	public <A extends Annotation> A getAnnotation(final Class<A> type, final Class<?> owner, final String field) {
		// A missing field and a field without the annotation both give null, so callers cannot
		// tell the two apart.
		final Field f = ReflectionUtils.findField(owner, field);
		return f == null ? null : f.getAnnotation(type);
	}
}
