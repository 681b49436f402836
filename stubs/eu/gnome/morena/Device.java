// Stand-in for eu.gnome.morena.Device (Morena scanner SDK, commercial; not served here).
package eu.gnome.morena;

public interface Device {
}
