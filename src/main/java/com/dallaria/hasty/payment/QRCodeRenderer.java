/*
 * Builds QR code images and draws 128-by-128 pieces of an image onto Minecraft map canvases.
 * generateMatrix encodes text with ZXing, and generateImage paints the result black on white with
 * an optional logo in the centre. A renderer holds an image plus a pixel offset and an optional
 * horizontal flip. Because of the offset, one large image can be split across several maps.
 */
package com.dallaria.hasty.payment;

import com.dallaria.hasty.lib.zxing.BarcodeFormat;
import com.dallaria.hasty.lib.zxing.EncodeHintType;
import com.dallaria.hasty.lib.zxing.WriterException;
import com.dallaria.hasty.lib.zxing.common.BitMatrix;
import com.dallaria.hasty.lib.zxing.qrcode.QRCodeWriter;
import com.dallaria.hasty.lib.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;

import javax.imageio.ImageIO;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public class QRCodeRenderer extends MapRenderer {
	/**
	 * Logo side as a fraction of the image side.
	 */
	private static final double LOGO_SCALE = 0.20;
	private static BufferedImage logo;
	/**
	 * Set on the first attempt, so a missing or unreadable logo is not loaded again.
	 */
	private static boolean logoLoaded;

	/**
	 * Draws once per renderer; later render calls return immediately.
	 */
	private boolean rendered = false;
	private final BufferedImage image;
	private final int offsetX, offsetY;
	private final boolean mirrored;

	public QRCodeRenderer(String data) {
		this(generateImage(data, 128), 0, 0, false);
	}

	public QRCodeRenderer(BufferedImage image, int offsetX, int offsetY) {
		this(image, offsetX, offsetY, false);
	}

	/**
	 * The image must reach at least offsetX+128 and offsetY+128 pixels, because render reads a
	 * full 128-by-128 window.
	 */
	public QRCodeRenderer(BufferedImage image, int offsetX, int offsetY, boolean mirrored) {
		this.image = image;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.mirrored = mirrored;
	}

	public static BitMatrix generateMatrix(String data, int width, int height) {
		try {
			var hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			// Level H is the highest error correction, so the code can still be read with the
			// centre covered by the logo.
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			hints.put(EncodeHintType.MARGIN, 1);
			return new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, width, height, hints);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null when encoding fails. For size 256 the logo is int(256*0.20)=51 pixels wide at
	 * pos (256-51)/2=102, over a white square starting at 100 and 55 pixels wide.
	 */
	public static BufferedImage generateImage(String data, int size) {
		BitMatrix matrix = generateMatrix(data, size, size);
		if (matrix == null) return null;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, size, size);
		g.setColor(Color.BLACK);
		for (int x = 0; x < size; x++)
			for (int y = 0; y < size; y++)
				if (matrix.get(x, y)) g.fillRect(x, y, 1, 1);
		BufferedImage lg = logo();
		if (lg != null) {
			int lw = (int) (size * LOGO_SCALE);
			int pos = (size - lw) / 2;
			g.setColor(Color.WHITE);
			g.fillRect(pos - 2, pos - 2, lw + 4, lw + 4);
			g.drawImage(lg, pos, pos, lw, lw, null);
		}
		g.dispose();
		return img;
	}

	/**
	 * Lazily reads /qr-logo.png from the plugin's classpath. A missing resource or an IOException
	 * leaves the logo null, and images are then drawn without one.
	 */
	private static BufferedImage logo() {
		if (!logoLoaded) {
			logoLoaded = true;
			try (InputStream in = QRCodeRenderer.class.getResourceAsStream("/qr-logo.png")) {
				if (in != null) logo = ImageIO.read(in);
			} catch (IOException ignored) {
			}
		}
		return logo;
	}

	@Override
	public void render(MapView map, MapCanvas canvas, Player player) {
		if (rendered || image == null) return;
		for (int x = 0; x < 128; x++) {
			// When mirrored, columns are read right to left, e.g. offsetX 128 and x=0 read source
			// column 255.
			int sx = mirrored ? offsetX + (127 - x) : offsetX + x;
			for (int y = 0; y < 128; y++) {
				int rgb = image.getRGB(sx, offsetY + y);
				// Each pixel is converted to the closest map palette colour from its red, green
				// and blue bytes.
				byte color = MapPalette.matchColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
				canvas.setPixel(x, y, color);
			}
		}
		rendered = true;
	}
}
