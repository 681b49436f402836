/*
 * Extends the image field with image loading, clipboard copy and paste, drag-and-drop through a
 * transfer handler, file choosing and resizing, and reports each change to one optional listener.
 * All image updates pass through setImageIcon(ImageIcon, boolean). It swaps in a shared background
 * icon for null, converts icons that failed to load, keeps the full-size image in original, fits
 * the view and fires the change event. resizeImage works from original where set, using an
 * external ImageMagick executable when its static path is set and Java2D scaling otherwise.
 * Descriptions in brackets mark images that have no source file.
 */
package com.midanix.components;

import com.midanix.base.tool.FileMisc;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.image.AplImagePreview;
import com.midanix.components.image.AplPopupImageMenu;
import com.midanix.components.image.ImageChangeListener;
import com.midanix.components.image.ImageSelection;
import com.midanix.components.misc.Misc;
import com.elvetro.components.ui.ELImageField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.imgscalr.Scalr;

public class AplImageField extends ELImageField {
	private static final long serialVersionUID = -1450455194265151523L;
	
	public enum ImageSource {
		CLIPBOARD, TRANSFER, RESIZE, SCANNER;

		/**
		 * Wraps the constant name in brackets, so RESIZE gives "[RESIZE]"; these marker
		 * descriptions are stored on icons that have no file behind them.
		 */
		public String getText() {
			return new StringBuilder("[").append(name()).append("]").toString();
		}

		/**
		 * Checks the description against the CLIPBOARD, TRANSFER and RESIZE markers only;
		 * getTempImage treats a description that fails this check as a file path.
		 */
		public static boolean in(final String description) {
			return MiscBase.equals(description, true, CLIPBOARD.getText(), TRANSFER.getText(), RESIZE.getText());
		}
	}

	private static final String CHOOSE_TITLE = Misc.getComponentBundle("seleccionarImagen");

	/**
	 * Shared placeholder shown when no image is set; getImageIcon compares by identity to report
	 * it as null.
	 */
	private static ImageIcon backgroundImage = new ImageIcon();
	/**
	 * Folder holding the ImageMagick executable; null selects the Java2D resize path.
	 */
	private static String IMAGE_MAGICK_PATH = null;
	private ImageChangeListener changeListener = null;
	/**
	 * Handler kept here so setEnabled can detach it and reattach it later.
	 */
	private TransferHandler transferHandler = getImageSelection();
	private Dimension dim = null;
	private AplPopupImageMenu popupMenu;
	private String chooseTitle;

	/**
	 * Full-size source image that resizes start from, so repeated resizes do not lose quality.
	 */
	private ImageIcon original;

	public AplImageField() {
		super();
		initComponent();
	}

	public AplImageField(final ImageIcon imageIcon) {
		super(imageIcon);
		initComponent();
	}

	public AplImageField(final ImageIcon imageIcon, final ImageIcon original) {
		super(imageIcon);
		this.original = original;
		initComponent();
	}

	private void initComponent() {
		// A field built disabled gets no drag-and-drop handler until it is enabled.
		if (isEnabled()) {
			setTransferHandler(transferHandler);
		}
		setPopupMenu(new AplPopupImageMenu(this));
		setToolBarVisible(false);
		setChooseTitle(CHOOSE_TITLE);
	}

	public AplPopupImageMenu getPopupMenu() {
		return popupMenu;
	}

	/**
	 * The menu listens on the inner scroll pane, not on this component, so the old listener is
	 * removed before the new one is added.
	 */
	public void setPopupMenu(final AplPopupImageMenu popupMenu) {
		if (this.popupMenu != null) {
			getRealComponent().removeMouseListener(this.popupMenu);
		}
		if (popupMenu != null) {
			getRealComponent().addMouseListener(popupMenu);
		}
		this.popupMenu = popupMenu;
	}

	public String getChooseTitle() {
		return chooseTitle;
	}

	public final void setChooseTitle(final String chooseTitle) {
		this.chooseTitle = chooseTitle;
	}

	public ImageIcon getOriginal() {
		return original;
	}

	/**
	 * A resized image is never stored as the backup (the RESIZE marker is excluded), so original
	 * keeps the source that later resizes read.
	 */
	public void doBackUp() {
		ImageIcon source = getImageIcon();
		if (source == null) {
			original = null;
		} else {
			String description = source.getDescription();
			if (!MiscBase.equals(description, true, ImageSource.RESIZE.getText(), null)) {
				original = source;
			}
		}
	}

	public Dimension getDim() {
		return dim;
	}

	public void setDim(final Dimension dim) {
		this.dim = dim;
	}

	public static String getImageMagickPath() {
		return IMAGE_MAGICK_PATH;
	}

	public static void setImageMagickPath(final String imageMagickPath) {
		IMAGE_MAGICK_PATH = imageMagickPath;
	}

	@Override
	public void setToolTipText(final String text) {
		getRealComponent().setToolTipText(text);
	}

	@Override
	public String getToolTipText() {
		return getRealComponent().getToolTipText();
	}

	/**
	 * Assumes the superclass places a JScrollPane as child 0; any other first child throws
	 * ClassCastException.
	 */
	public JScrollPane getRealComponent() {
		return (JScrollPane) getComponent(0);
	}

	public ImageChangeListener getChangeListener() {
		return changeListener;
	}

	public void setChangeListener(final ImageChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	/**
	 * Skips the automatic backup so the caller's original is kept as given.
	 */
	public void setImageIcon(final ImageIcon imageIcon, final ImageIcon original) {
		setImageIcon(imageIcon, false);
		this.original = original;
	}

	@Override
	public void setImageIcon(final ImageIcon imageIcon) {
		setImageIcon(imageIcon, true);
	}

	/**
	 * Sets the image and optionally marks whether {@code imageIcon} is an own
	 * original image or is a clone from another source.
	 *
	 * @param imageIcon
	 *            the new instance of {@link ImageIcon} to set. If is {@code null}
	 *            will be set the default background image.
	 * @param backUp
	 *            indicates to mark as a clone or an original image.
	 */
	public void setImageIcon(final ImageIcon imageIcon, final boolean backUp) {
		ImageIcon old = getImageIcon();
		// Null, or an icon without an Image, shows the background placeholder, which getImageIcon
		// then reports as null.
		if (imageIcon == null || imageIcon.getImage() == null) {
			super.setImageIcon(backgroundImage);
		} else if (imageIcon.getIconHeight() == -1) {
			try {
				setImageIcon(convertToReadable(imageIcon));
			} catch (ClassCastException e) {
				AplOptionPane.showDialog(getForm() == null ? null : getForm().getContentPane(), e.getMessage(),
						Misc.getComponentBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
			}
			return;
		} else {
			super.setImageIcon(imageIcon);
		}

		if (backUp) {
			doBackUp();
		}
		// Runs for every accepted image, including the placeholder, before listeners are notified.
		fitImage(0);
		fireImageChange(old, getImageIcon());
	}

	/**
	 * Applies only when the description is set and the icon failed to load; it then treats the
	 * description as a file path. Both failures surface as ClassCastException with a bundle
	 * message, which setImageIcon shows in an error dialog.
	 */
	public static ImageIcon convertToReadable(final ImageIcon icon) {
		if (icon.getDescription() != null && icon.getIconHeight() == -1) {
			try {
				BufferedImage image = ImageIO.read(new File(icon.getDescription()));
				File output = File.createTempFile("img", ".jpg");
				// ImageIO returns null when no reader can decode the file; TYPE_CUSTOM images are
				// also rejected before writing JPEG.
				if (image == null || image.getType() == BufferedImage.TYPE_CUSTOM) {
					throw new ClassCastException(Misc.getComponentBundle("aplImageField.msg.format"));
				}
				ImageIO.write(image, "jpeg", output);
				return new ImageIcon(output.getAbsolutePath());
			} catch (IOException e) {
				throw new ClassCastException(Misc.getComponentBundle("aplImageField.msg.corrupt"));
			}
		}
		return icon;
	}

	public Image getImage() {
		return getImageIcon() == null ? null : getImageIcon().getImage();
	}

	@Override
	public ImageIcon getImageIcon() {
		return super.getImageIcon() == backgroundImage ? null : super.getImageIcon();
	}

	/**
	 * Does nothing.
	 * 
	 * @return zero always.
	 */
	public int getType() {
		return 0;
	}

	@Override
	public void setEnabled(final boolean enabled) {
		// Detaching the handler disables drag-and-drop, and the overridden setTransferHandler
		// ignores null, so the stored handler returns on re-enable.
		setTransferHandler(enabled ? transferHandler : null);
		super.setEnabled(enabled);
	}

	public void paste() {
		// The clipboard is read even when the field is disabled; only the assignment depends on
		// isEnabled.
		ImageIcon imageIcon = getImageFromClipboard();
		if (isEnabled() && imageIcon != null) {
			setImageIcon(imageIcon);
		}
	}

	public void copy() {
		if (getImageIcon() != null) {
			ImageSelection image = new ImageSelection(getImageIcon().getImage());
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(image, null);
		}
	}

	public void chooseImage() {
		JFileChooser dialogo = new JFileChooser();
		dialogo.setApproveButtonText(Misc.getComponentBundle("jfc.approveButton.text"));
		// The mnemonic is the first character of the bundle text, so an empty text would throw.
		dialogo.setApproveButtonMnemonic(Misc.getComponentBundle("jfc.approveButton.mnemonic").charAt(0));
		dialogo.setPreferredSize(new Dimension(800, 500));
		dialogo.setDialogTitle(chooseTitle);
		dialogo.setFileFilter(
				new FileNameExtensionFilter(Misc.getComponentBundle("jfc.image.description"), ImageIO.getReaderFileSuffixes()));
		dialogo.setAccessory(new AplImagePreview(dialogo));

		// Preselects the current file when the description is a real path. A marker such as
		// "[CLIPBOARD]" is passed to the chooser as a file name as well.
		if (getImageIcon() != null && getImageIcon().getDescription() != null) {
			dialogo.setSelectedFile(new File(getImageIcon().getDescription()));
		}

		if (dialogo.showOpenDialog(getForm() == null ? null : getForm().getContentPane()) == JFileChooser.APPROVE_OPTION) {
			setImageIcon(new ImageIcon(dialogo.getSelectedFile().getPath()));
		}
	}

	public String getDescription() {
		return getImageIcon() == null ? null : getImageIcon().getDescription();
	}

	public void resizeImage(final int width, final int height) {
		Image source;
		if (original == null) {
			source = getImage();
		} else {
			source = original.getImage();
		}
		boolean isError = false;
		if (IMAGE_MAGICK_PATH != null) {
			// Prefers the "magick" executable when it exists in the folder and falls back to
			// "convert"; Misc.getExe adapts the name for the platform.
			String convert = Paths
					.get(IMAGE_MAGICK_PATH,
							Misc.getExe(Files.exists(Paths.get(IMAGE_MAGICK_PATH, Misc.getExe("magick"))) ? "magick" : "convert"))
					.toString();
			try {
				File tempJpg = FileMisc.createSessionFile("img", "jpg");
				List<String> command = new ArrayList<>();
				// With width 200 and height 150 this runs: convert -quality 100 <source> -resize
				// 200x150 <tempJpg>. ImageMagick keeps the aspect ratio inside that box.
				Collections.addAll(command, convert, "-quality", "100", getTempImage(), "-resize", String.valueOf(width) + "x"
						+ String.valueOf(height), tempJpg.getAbsolutePath());
				Process process = new ProcessBuilder(command).start();
				process.waitFor();
				// Error output is drained after the process ends and is discarded.
				BufferedReader br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				while (br.readLine() != null) {
				}
				br.close();
				ImageIcon aux = new ImageIcon(tempJpg.getAbsolutePath());
				aux.setDescription(ImageSource.RESIZE.getText());
				setImageIcon(aux);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure of the external tool, including a missing executable, falls through
				// to the Java2D path below.
				isError = true;
			}
		}
		if (IMAGE_MAGICK_PATH == null || isError) {
			BufferedImage image = new BufferedImage(source.getWidth(null), source.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			// Draws onto a white background so transparent areas do not end up black.
			image.createGraphics().drawImage(source, 0, 0, Color.WHITE, null);
			Scalr.resize(image, Scalr.Method.QUALITY, Scalr.Mode.FIT_TO_WIDTH, width, height, Scalr.OP_ANTIALIAS);
			ImageIcon aux = new ImageIcon(image.getScaledInstance(width, height, 0));
			// The RESIZE marker keeps doBackUp from replacing original with this smaller copy.
			aux.setDescription(ImageSource.RESIZE.getText());
			setImageIcon(aux);
		}
	}

	/**
	 * Returns a path ImageMagick can read. A real file description is used directly; a
	 * marker-tagged or descriptionless image is written to an RGB JPEG session file first. Returns
	 * null if that write fails.
	 */
	private String getTempImage() {
		ImageIcon icon = original == null ? getImageIcon() : original;
		String aux = icon.getDescription();
		if (aux != null && !ImageSource.in(aux)) {
			return aux;
		}
		Image img = icon.getImage();
		BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = bi.createGraphics();
		g2.drawImage(img, 0, 0, null);
		g2.dispose();
		try {
			File file = FileMisc.createSessionFile("img", "jpg");
			ImageIO.write(bi, "jpg", file);
			return file.getAbsolutePath();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Only one listener is supported; with none set the event is dropped.
	 */
	protected void fireImageChange(final ImageIcon oldImage, final ImageIcon newImage) {
		if (changeListener != null) {
			changeListener.imageChanged(oldImage, newImage);
		}
	}

	public static ImageIcon getBackgroundImage() {
		return backgroundImage;
	}

	/**
	 * Null is replaced by an empty icon, so the identity check in getImageIcon never compares
	 * against null.
	 */
	public static void setBackgroundImage(final ImageIcon backgroundImage) {
		if (backgroundImage == null) {
			AplImageField.backgroundImage = new ImageIcon();
		} else {
			AplImageField.backgroundImage = backgroundImage;
		}
	}

	public static ImageIcon getImageFromClipboard() {
		Transferable transferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		if ((transferable != null) && transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
			try {
				ImageIcon imageIcon = new ImageIcon((Image) transferable.getTransferData(DataFlavor.imageFlavor));
				// The marker tells getTempImage that this image has no file and must be written
				// out before resizing.
				imageIcon.setDescription(ImageSource.CLIPBOARD.getText());
				return imageIcon;
			} catch (UnsupportedFlavorException | IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public static ImageSelection getImageSelection() {
		ImageSelection is = new ImageSelection();
		// The proxy address is built from server and port joined by a colon, or is the server
		// alone when no port is set; with no server, no proxy is set.
		if (Misc.getServidorProxy() != null && Misc.getPuertoProxy() != null) {
			is.setSocksProxy(Misc.buildString(Misc.getServidorProxy(), ":", Misc.getPuertoProxy()));
		} else if (Misc.getServidorProxy() != null) {
			is.setSocksProxy(Misc.getServidorProxy());
		}
		return is;
	}

	public static boolean isAdvancedAvaliable() {
		if (IMAGE_MAGICK_PATH != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final void setTransferHandler(final TransferHandler transferHandler) {
		if (transferHandler != null) {
			this.transferHandler = transferHandler;
		}
		super.setTransferHandler(transferHandler);
	}

	@Override
	public TransferHandler getTransferHandler() {
		return transferHandler;
	}

}
