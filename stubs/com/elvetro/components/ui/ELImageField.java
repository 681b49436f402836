// Stand-in for com.elvetro.components.ui.ELImageField (Elvetro components library; not served here).
// An image viewer: component 0 is a JScrollPane showing the image.
package com.elvetro.components.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ELImageField extends JComponent {

	private static final long serialVersionUID = 1L;

	private final JLabel visor = new JLabel();
	// No se llama a métodos redefinibles desde los constructores: AplImageField los redefine y usa
	// campos propios que aún no están iniciados.
	private ImageIcon imageIcon;
	private RootPaneContainer form;
	private boolean toolBarVisible;
	private boolean toolBarInPopup;
	private boolean buttonOpenFileVisible;
	private boolean buttonNewFrameVisible;

	public ELImageField() {
		this(null);
	}

	public ELImageField(final ImageIcon imageIcon) {
		this.imageIcon = imageIcon;
		visor.setHorizontalAlignment(SwingConstants.CENTER);
		visor.setIcon(imageIcon);
		setLayout(new BorderLayout());
		add(new JScrollPane(visor), BorderLayout.CENTER);
	}

	public ImageIcon getImageIcon() {
		return imageIcon;
	}

	public void setImageIcon(final ImageIcon imageIcon) {
		this.imageIcon = imageIcon;
		visor.setIcon(imageIcon);
	}

	/**
	 * Ajusta la imagen al visor.
	 * @param mode 0: imagen entera dentro del visor; 1: al ancho del visor
	 */
	public void fitImage(final int mode) {
		if (imageIcon == null || imageIcon.getIconWidth() <= 0) {
			visor.setIcon(imageIcon);
			return;
		}
		Dimension d = ((JScrollPane) getComponent(0)).getViewport().getExtentSize();
		if (d.width <= 0 || d.height <= 0) {
			visor.setIcon(imageIcon);
			return;
		}
		double escala = (double) d.width / imageIcon.getIconWidth();
		if (mode == 0) {
			escala = Math.min(escala, (double) d.height / imageIcon.getIconHeight());
		}
		int ancho = Math.max(1, (int) (imageIcon.getIconWidth() * escala));
		int alto = Math.max(1, (int) (imageIcon.getIconHeight() * escala));
		visor.setIcon(new ImageIcon(imageIcon.getImage().getScaledInstance(ancho, alto, Image.SCALE_SMOOTH)));
	}

	public RootPaneContainer getForm() {
		return form;
	}

	public void setForm(final RootPaneContainer form) {
		this.form = form;
	}

	/** Muestra la imagen a tamaño real en una ventana aparte. */
	public void showImageInNewFrame() {
		Window padre = form instanceof Window ? (Window) form : SwingUtilities.getWindowAncestor(this);
		JDialog ventana = new JDialog(padre);
		ventana.getContentPane().add(new JScrollPane(new JLabel(imageIcon)));
		ventana.setSize(800, 600);
		ventana.setLocationRelativeTo(padre);
		ventana.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		ventana.setVisible(true);
	}

	public boolean isToolBarVisible() {
		return toolBarVisible;
	}

	public void setToolBarVisible(final boolean toolBarVisible) {
		this.toolBarVisible = toolBarVisible;
	}

	public void setToolBarInPopup(final boolean toolBarInPopup) {
		this.toolBarInPopup = toolBarInPopup;
	}

	public void setButtonOpenFileVisible(final boolean buttonOpenFileVisible) {
		this.buttonOpenFileVisible = buttonOpenFileVisible;
	}

	public void setButtonNewFrameVisible(final boolean buttonNewFrameVisible) {
		this.buttonNewFrameVisible = buttonNewFrameVisible;
	}
}
