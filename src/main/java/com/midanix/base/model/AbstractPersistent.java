package com.midanix.base.model;

/**
 * Base de los beans persistentes con clave de tipo K.
 */
public abstract class AbstractPersistent<K> {
}
