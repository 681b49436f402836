/*
 * Jasper data source over a list of beans. next moves to the next item. For each field name,
 * getFieldValue resolves a getter once by reflection on the current item's class and caches it by
 * that name. It then calls the getter on the current item and converts the result toward the
 * field's declared class.
 */
package com.midanix.components.form.report;

import com.midanix.base.tool.MiscBase;
import com.midanix.components.misc.Misc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * DataSource que obtiene el valor de cada campo invocando por reflexión el método del objeto actual
 * con el mismo nombre que el campo. Admite parámetros entre corchetes en el nombre del campo, por
 * ejemplo nombreProcesador[10]
 */
public class DataSource implements JRDataSource {

  private final Iterator<?> iterator;

  private Object currentValue;

  private final Map<String, MethodConfiguration> metodos;

  public DataSource(final List<?> list) {
    this.iterator = list.iterator();
    metodos = new HashMap<>();
  }

  @Override
  public Object getFieldValue(final JRField field) throws JRException {
    try {
      // The cache is keyed only by field name, so later items are assumed to share the class seen
      // at the first lookup.
      if (!metodos.containsKey(field.getName()))
        metodos.put(field.getName(), getMethodConfiguration(field));
      final Object valor = metodos.get(field.getName()).invoke(currentValue);
      if (valor == null)
        return null;
      else if (valor.getClass().equals(field.getValueClass()))
        return valor;
      else if (valor instanceof Date)
        if (field.getValueClass().equals(Date.class))
          return valor;
        else
          return Misc.formatDate((Date) valor);
      else if (valor instanceof Number)
        if (field.getValueClass().equals(BigDecimal.class))
          return BigDecimal.valueOf(((Number) valor).doubleValue());
        else if (field.getValueClass().equals(Double.class))
          return Double.valueOf(valor.toString());
        else if (field.getValueClass().equals(Integer.class))
          return ((Number) valor).intValue();
        else {
          // A String field gets the locale-formatted number; any other class gets the raw value.
          if (field.getValueClass().equals(String.class))
            return String.valueOf(Misc.getNumberFormat().format(valor));
          return valor;
        }
      else if (valor instanceof String)
        if (field.getValueClass().equals(Character.class))
          return valor.toString().charAt(0);
        else if (field.getValueClass().equals(Double.class))
          return Double.valueOf(valor.toString());
        else if (field.getValueClass().equals(Integer.class))
          return Integer.valueOf(valor.toString());
        else if (field.getValueClass().equals(Long.class))
          return Long.valueOf(valor.toString());
        else
          return valor;
      else if (valor instanceof ImageIcon)
        return ((ImageIcon) valor).getImage();
      else
        return valor;
    }
    catch (final Exception ex) {

      // Every failure, whether lookup, conversion or invocation, is reported with the field name
      // and the current item's class.
      throw new JRException(
          Misc.buildString("Campo: ", field.getName(), " ", currentValue.getClass().getName()),
          ex);
    }
  }

  @Override
  public boolean next() {
    // Returns false once the list is exhausted; an empty list yields no rows.
    if (iterator.hasNext()) {
      currentValue = iterator.next();
      return true;
    }
    return false;
  }

  /**
   * Busca dentro del objeto un método con el mismo nombre que el campo
   */
  private MethodConfiguration getMethodConfiguration(final JRField field) throws NoSuchMethodException {
    // Example: "nombreProcesador[10]" gives params ["10"] and the getter getNombreProcesador; a
    // Boolean field "esActivo" becomes "EsActivo", loses the "Es" because 'A' is upper case, and
    // resolves to isActivo.
    String nombreMetodo;
    String[] params = null;
    if (field.getName().contains("[")) {
      // Takes the text between the first '[' and the first ']' and splits it on commas without
      // trimming.
      params = field.getName().substring(field.getName().indexOf("[") + 1, field.getName().indexOf("]")).split(",");
      nombreMetodo = field.getName().substring(0, field.getName().indexOf("["));
    }
    else {
      nombreMetodo = field.getName();
    }
    nombreMetodo = Misc.buildString(nombreMetodo.substring(0, 1).toUpperCase(), nombreMetodo.substring(1));
    if (field.getValueClassName().equals(Boolean.class.getName())) {
      if (nombreMetodo.startsWith("Es") && Character.isUpperCase(nombreMetodo.charAt(2)))
        nombreMetodo = nombreMetodo.substring(2);
      nombreMetodo = Misc.buildString("is", MiscBase.firstToUpper(nombreMetodo));
    }
    else
      nombreMetodo = Misc.buildString("get", MiscBase.firstToUpper(nombreMetodo));
    if (params == null)
      return new MethodConfiguration(nombreMetodo);
    // Takes the first public method with that name and parameter count; parameter types are not
    // compared.
    for (final Method m : currentValue.getClass().getMethods())
      if (m.getName().equals(nombreMetodo) && m.getParameterTypes().length == params.length)
        return new MethodConfiguration(nombreMetodo, m.getParameterTypes(), params);
    throw new NoSuchMethodException(Misc.buildString(nombreMetodo, " number of params ", params.length));
  }

  class MethodConfiguration {

    private final Method method;

    private final Object[] parameterValues;

    public MethodConfiguration(final String name, final Class<?>[] parameterTypes, final String[] stringValues)
        throws NoSuchMethodException {
      parameterValues = new Object[stringValues.length];
      try {
        // Each argument is built with its type's String constructor, for example Integer("10"); a
        // type without one makes getConstructor throw NoSuchMethodException.
        for (int i = 0; i < parameterTypes.length; i++)
          parameterValues[i] = parameterTypes[i].getConstructor(String.class).newInstance(stringValues[i]);

      }
      catch (InvocationTargetException | IllegalAccessException | InstantiationException e) {
        throw new NoSuchMethodException("Error convirtiendo los parámetros " + e.getLocalizedMessage());
      }
      // The method is resolved on the class of the item that was current when the configuration
      // was built.
      method = currentValue.getClass().getMethod(name, parameterTypes);
    }

    public MethodConfiguration(final String name) throws NoSuchMethodException {
      parameterValues = new Object[0];
      method = currentValue.getClass().getMethod(name);
    }

    public Object invoke(final Object currentValue) throws Exception {
      // The same converted arguments are passed on every row.
      return method.invoke(currentValue, parameterValues);
    }

  }
}
