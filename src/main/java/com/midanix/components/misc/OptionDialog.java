/*
 * Contract for a dialog that is shown and then asked for the value it produced.
 */
package com.midanix.components.misc;

public interface OptionDialog<TYPE> {

	public void showDialog();

	public TYPE getValue();
}
