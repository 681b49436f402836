/*
 * Plays two roles. As the TransferHandler of an image field, it exports the field's image and
 * imports a pasted or dropped image, file list or text address. As a Transferable, it carries one
 * fixed image in the image flavor. Import tries the flavors in the order image, files, string,
 * builds an ImageIcon and sets it on the field. Text addresses are opened through the proxy field,
 * which stays direct until setSocksProxy is called.
 */
package com.midanix.components.image;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplImageField;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Transferencia de imágenes: como manejador de un AplImageField importa imágenes, ficheros y direcciones
 * (descargadas por el proxy SOCKS si lo hay); como Transferable lleva una imagen.
 */
public class ImageSelection extends TransferHandler implements Transferable {

	private static final long serialVersionUID = 1L;

	private final Image image;
	private Proxy proxy = Proxy.NO_PROXY;

	public ImageSelection() {
		this(null);
	}

	public ImageSelection(final Image image) {
		this.image = image;
	}

	/** Proxy SOCKS "servidor:puerto" (puerto 1080 si no se indica). */
	public void setSocksProxy(final String hostPort) {
		// The split is at the last colon, so "proxy:3128" gives host "proxy" and port 3128, and
		// "proxy" alone gives port 1080. A non-numeric port throws NumberFormatException.
		int i = hostPort.lastIndexOf(':');
		String host = i < 0 ? hostPort : hostPort.substring(0, i);
		int puerto = i < 0 ? 1080 : Integer.parseInt(hostPort.substring(i + 1).trim());
		proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(host, puerto));
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		// This is null on the handler instance built by the no-argument constructor.
		return image;
	}

	@Override
	public int getSourceActions(final JComponent c) {
		return COPY;
	}

	@Override
	protected Transferable createTransferable(final JComponent c) {
		// Returning null when the field has no image means Swing starts no export.
		return c instanceof AplImageField && ((AplImageField) c).getImage() != null
				? new ImageSelection(((AplImageField) c).getImage())
				: null;
	}

	@Override
	public boolean canImport(final TransferSupport support) {
		return support.isDataFlavorSupported(DataFlavor.imageFlavor) || support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
				|| support.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	@Override
	public boolean importData(final TransferSupport support) {
		// canImport accepts any component, so this check rejects drops onto anything but an image
		// field.
		if (!canImport(support) || !(support.getComponent() instanceof AplImageField)) {
			return false;
		}
		AplImageField campo = (AplImageField) support.getComponent();
		Transferable t = support.getTransferable();
		try {
			ImageIcon icono = null;
			if (t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
				icono = new ImageIcon((Image) t.getTransferData(DataFlavor.imageFlavor));
				icono.setDescription(AplImageField.ImageSource.TRANSFER.getText());
			} else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				List<?> ficheros = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);
				if (!ficheros.isEmpty()) {
					// Only the first file of a multi-file drop is used, and its path becomes the
					// icon's description.
					icono = new ImageIcon(((File) ficheros.get(0)).getPath());
				}
			} else {
				String url = ((String) t.getTransferData(DataFlavor.stringFlavor)).trim();
				// The text is taken as a URI. Malformed text or a failed connection throws and is
				// caught below.
				try (InputStream in = URI.create(url).toURL().openConnection(proxy).getInputStream()) {
					Image leida = ImageIO.read(in);
					// ImageIO.read returns null when no reader understands the data, leaving icono
					// null so the import is refused.
					if (leida != null) {
						icono = new ImageIcon(leida);
						icono.setDescription(AplImageField.ImageSource.TRANSFER.getText());
					}
				}
			}
			if (icono == null) {
				return false;
			}
			campo.setImageIcon(icono);
			return true;
		} catch (Exception e) {
			// Any failure is logged and reported as an unsuccessful import instead of reaching
			// Swing.
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
			return false;
		}
	}
}
