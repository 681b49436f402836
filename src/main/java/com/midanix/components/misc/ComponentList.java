package com.midanix.components.misc;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplDateField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 *
 * Manejador de listas de componentes
 */
public class ComponentList {

	/**
	 * Lista de controles contenidos en el formulario
	 */
	private final List<Component> controles = new ArrayList<>();
	/**
	 * Lista de componentes contenedores anidados en el formulario
	 */
	private final List<String> padres;
	/**
	 * Componente Contenedor principal del formulario
	 */
	private final Window contenedorPadre;
	/**
	 * Lista con los tipos de componente que son desactivables
	 */
	private List<String> desactivables;

	/**
	 * Constructor único
	 *
	 * @param cp Contenedor principal
	 * @param lp Lista de Contenedores anidados
	 */
	public ComponentList(final Window cp, final String[] lp) {
		// Keeps the given window; iniciarLista reads its direct children, so the window must
		// already hold its components when that is called.
		contenedorPadre = cp;
		padres = new ArrayList<>();
		Collections.addAll(padres, lp);
	}

	/**
	 * Activa los campos de un formulario
	 */
	public void activar() {
		for (Component componente : controles) {
			if (esDesactivable(componente)) {
				// A date field is enabled only when its type is not CONSULTA, and is disabled
				// otherwise; other AbstractAplField types in CONSULTA are simply left as they are.
				if (componente instanceof AplDateField) {
					componente.setEnabled(((AplDateField) componente).getFieldType() != AbstractAplField.FieldType.CONSULTA);
				} else if (!(componente instanceof AbstractAplField)
						|| ((AbstractAplField) componente).getFieldType() != AbstractAplField.FieldType.CONSULTA) {
					componente.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Añade un contenedor a desactivar en el formulario
	 *
	 * @param componente Nombre de la clase del contenedor a desactivar a añadir
	 * @return Verdadero en caso de éxito de la operación
	 */
	public boolean addToListaDesactivables(final String componente) {
		boolean retval;
		// Rejects a name already present, so add and remove keep at most one copy of names added
		// this way.
		if (desactivables.lastIndexOf(componente) < 0) {
			desactivables.add(componente);
			retval = true;
		} else {
			retval = false;
		}
		return retval;
	}

	/**
	 * Añade un nombre de contenedor en la lista de contenedores padres cuyos
	 * componentes se incluyen en la lista de controles
	 *
	 * @param componente Nombre de la clase del control a añadir a la lista de
	 * componentes contenedores anidados en el formulario
	 * @return Verdadero en caso de éxito de la operación
	 */
	public boolean addToListaPadres(final String componente) {
		boolean retval;
		if (padres.lastIndexOf(componente) < 0) {
			padres.add(componente);
			retval = true;
		} else {
			retval = false;
		}
		return retval;
	}

	/**
	 * Desactiva los campos de un formulario
	 */
	public void desactivar() {
		for (Component componente : controles) {
			if (esDesactivable(componente)) {
				componente.setEnabled(false);
			}
		}
	}

	/**
	 * Comprueba si los controles del formulario están activados
	 *
	 * @return Verdadero en caso de que algún control esté activado
	 */
	public boolean isActivados() {
		boolean activado = false;
		for (Component componente : controles) {
			// Only listed types count; unlisted controls never make this true even when enabled.
			if (esDesactivable(componente) && !activado) {
				activado = componente.isEnabled();
				if (activado) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Recupera un control correspondiente a la posición indicada en la lista de
	 * controles
	 *
	 * @param n Índice de la posición del control a recuperar
	 * @return Control situado en la posición indicada
	 */
	public Object get(final int n) {
		// Indexes the flattened list built by iniciarLista; it is empty before that call.
		return controles.get(n);
	}

	/**
	 * Inicia la lista de controles leyendo todos los controles del contenedor
	 * principal
	 */
	public void iniciarLista() {
		int i;
		Component[] tempc = contenedorPadre.getComponents();
		Collections.addAll(controles, tempc);
		for (i = 0; i < controles.size(); i++) {
			if (controles.get(i) instanceof Container) {
				tempc = ((Container) controles.get(i)).getComponents();
				// A container is flattened when it is not desactivable and has children, or when
				// its class is listed as a parent; its children are appended at the end, so they
				// are examined later in this same loop.
				if (!esDesactivable(controles.get(i)) && tempc.length > 0 || esPadre(controles.get(i))) {
					controles.remove(i);
					// Steps back so the element that slid into the removed slot is not skipped.
					i--;
					Collections.addAll(controles, tempc);
				}
			}
		}
	}

	/**
	 * Elimina un contenedor a desactivar en la lista de desactivables
	 *
	 * @param componente Nombre de la clase del contenedor a desactivar a
	 * eliminar
	 * @return Verdadero en caso de éxito de la operación
	 */
	public boolean removeFromListaDesactivables(final String componente) {
		boolean retval;
		try {
			// lastIndexOf gives -1 when absent and remove(-1) throws, which is turned into a false
			// result; only the last occurrence is removed.
			desactivables.remove(desactivables.lastIndexOf(componente));
			retval = true;
		} catch (IndexOutOfBoundsException e) {
			retval = false;
		}
		return retval;
	}

	/**
	 * Elimina un nombre de contenedor de la lista de contenedores padres
	 *
	 * @param componente Nombre de la clase del control a eliminar de la lista
	 * de componentes contenedores anidados en el formulario
	 * @return Verdadero en caso de éxito de la operación
	 */
	public boolean removeFromListaPadres(final String componente) {
		boolean retval;
		try {
			padres.remove(padres.lastIndexOf(componente));
			retval = true;
		} catch (IndexOutOfBoundsException e) {
			retval = false;
		}
		return retval;
	}

	/**
	 * Añade valores a la lista de contenedores desactivables en un formulario
	 *
	 * @param lista Lista de valores de los contenedores desactivables
	 */
	public void setDesactivables(final Collection<String> lista) {
		// Appends without checking for duplicates and needs the array overload to have run first.
		desactivables.addAll(lista);
	}

	/**
	 * Establece la lista de contenedores desactivables en un formulario
	 *
	 * @param lista Lista de valores de los contenedores desactivables
	 */
	public void setDesactivables(final String[] lista) {
		// This overload replaces the list and must run before any other method that reads
		// desactivables; until then the field is null and every lookup throws
		// NullPointerException.
		desactivables = new ArrayList<>();
		Collections.addAll(desactivables, lista);
	}

	/**
	 * Número de elementos en lista de componentes
	 *
	 * @return Número de elementos en la lista de controles en el formulario
	 */
	public int size() {
		return controles.size();
	}

	/**
	 * Devuelve si la clase de un componente está en la lista de componentes
	 * desactivables
	 *
	 * @param e Objeto a comprobar si está en la lista de componentes
	 * desactivables
	 * @return true si el componente está en la lista de componentes
	 * desactivables
	 */
	private boolean esDesactivable(final Object e) {
		// Matches on the exact runtime class name, so a subclass of a listed type is not treated
		// as desactivable.
		for (String desactivable : desactivables) {
			if (desactivable.equals(e.getClass().getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Devuelve si un elemento está en la lista de contenedores padres
	 *
	 * @param e Objeto a comprobar si es un contenedor padre
	 * @return Verdadero si el objeto se encuentra en la lista de contenedores
	 * padres
	 */
	private boolean esPadre(final Object e) {
		boolean retval = false;
		for (String padre : padres) {
			if (padre.equals(e.getClass().getName())) {
				retval = true;
				break;
			}
		}
		return retval;
	}
}
