// Stand-in for com.midanix.aswir.tools.exec.AswirScannerService (scanner service of the sister product ASWIR;
// not available). There is no scanner here, so it lists no devices.
package com.midanix.aswir.tools.exec;

import java.util.Collections;
import java.util.List;

import eu.gnome.morena.Device;

public class AswirScannerService {

	private static final AswirScannerService INSTANCE = new AswirScannerService();

	public static AswirScannerService getAswirScanner() {
		return INSTANCE;
	}

	public List<Device> getDevices() {
		return Collections.emptyList();
	}
}
