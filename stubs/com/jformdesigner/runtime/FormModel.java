// Stand-in for com.jformdesigner.runtime.FormModel (JFormDesigner runtime, jfd-loader; not served here).
// Holds a form read by FormLoader in the plain XML format described there.
package com.jformdesigner.runtime;

import org.w3c.dom.Element;

public class FormModel {

	private final Element root;

	FormModel(final Element root) {
		this.root = root;
	}

	Element getRoot() {
		return root;
	}
}
