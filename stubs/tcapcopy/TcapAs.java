// Sustituye al programa nativo tcap_as (ExSheetParams/RunTCapAs), que no se reconstruye: dibuja
// sobre la imagen --infile la rejilla de la hoja dinámica (--questions preguntas de --answers
// respuestas, en --containers columnas de --questions_per_col filas) y la escribe en --outfile.
// Se lanza con "java TcapAs.java" desde TCapCoPy/tcap_as.bin.
package tcapcopy;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TcapAs {

	public static void main(final String[] args) throws Exception {
		Map<String, String> op = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			op.put(args[i], args[i + 1]);
		}
		int preguntas = Integer.parseInt(op.get("--questions")), respuestas = Integer.parseInt(op.get("--answers"));
		int columnas = Integer.parseInt(op.get("--containers")), filas = Integer.parseInt(op.get("--questions_per_col"));
		BufferedImage hoja = ImageIO.read(new File(op.get("--infile")));
		BufferedImage salida = new BufferedImage(hoja.getWidth(), hoja.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = salida.createGraphics();
		g.drawImage(hoja, 0, 0, null);
		g.setColor(Color.BLACK);
		// La rejilla ocupa la mitad inferior de la hoja
		int x0 = hoja.getWidth() / 20, y0 = hoja.getHeight() / 2;
		int ancho = (hoja.getWidth() - 2 * x0) / columnas, alto = (hoja.getHeight() - y0 - x0) / filas;
		int d = Math.max(4, Math.min(alto * 2 / 3, ancho / (respuestas + 2)));
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(6, d / 2)));
		g.setStroke(new BasicStroke(Math.max(1, d / 12)));
		for (int p = 0; p < preguntas; p++) {
			int x = x0 + (p / filas) * ancho, y = y0 + (p % filas) * alto;
			g.drawString(String.valueOf(p + 1), x, y + d * 3 / 4);
			for (int r = 0; r < respuestas; r++) {
				int xr = x + (r + 1) * (ancho / (respuestas + 1));
				g.drawOval(xr, y, d, d);
				g.drawString(String.valueOf((char) ('A' + r)), xr + d / 4, y + d * 3 / 4);
			}
		}
		g.dispose();
		ImageIO.write(salida, "jpg", new File(op.get("--outfile")));
	}

}
