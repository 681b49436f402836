/*
 * Declares no methods, so a repository extending it gains no operations.
 */
package com.midanix.tcap.db.repository;

public interface CustomEtiquetaRepository {
}
