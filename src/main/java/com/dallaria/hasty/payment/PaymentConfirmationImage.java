/*
 * Produces square RGB confirmation images of a requested side length. image asks bundledImage for
 * the cached classpath picture; when one exists it is scaled to fit and centred on a dark green
 * square, otherwise fallback draws a green disc, a tick and two centred text lines on the same
 * background. The decoded picture and its loaded flag are static state shared by every call, so
 * the resource is read at most once per class load.
 */
package com.dallaria.hasty.payment;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Payment confirmation image, built from {@code /payment-confirmed.png} on the classpath
 * or drawn as a fallback graphic when that resource is unavailable.
 */
public final class PaymentConfirmationImage {

    /**
     * The leading slash makes the name absolute on the classpath instead of relative to this
     * package.
     */
    private static final String RESOURCE_NAME = "/payment-confirmed.png";
    /**
     * Stays null when the resource is missing, fails to read, or ImageIO finds no reader for it.
     */
    private static BufferedImage source;
    /**
     * Set before the read is attempted, so a missing or failed resource is never retried and later
     * calls go straight to the fallback.
     */
    private static boolean sourceLoaded;

    private PaymentConfirmationImage() {
    }

    /**
     * Returns a scaled confirmation image with a solid background.
     */
    public static BufferedImage image(int size) {
        BufferedImage bundled = bundledImage();
        if (bundled == null) {
            return fallback(size);
        }
        // BufferedImage rejects a size of zero or less with IllegalArgumentException, on this path
        // and in fallback alike.
        BufferedImage result = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = result.createGraphics();
        applyQualityHints(graphics);
        // This fill shows as bars wherever the picture is not square, and transparent source
        // pixels blend onto it because the target has no alpha.
        graphics.setColor(new Color(12, 34, 27));
        graphics.fillRect(0, 0, size, size);

        // Fit-inside scale: a 400x200 source at size 100 gives min(0.25, 0.5) = 0.25, so it is
        // drawn 100x50 at x 0, y 25.
        double scale = Math.min(size / (double) bundled.getWidth(), size / (double) bundled.getHeight());
        // The floor of 1 keeps a very thin source from rounding to a zero dimension.
        int width = Math.max(1, (int) Math.round(bundled.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(bundled.getHeight() * scale));
        int x = (size - width) / 2;
        int y = (size - height) / 2;
        graphics.drawImage(bundled, x, y, width, height, null);
        graphics.dispose();
        return result;
    }

    private static BufferedImage bundledImage() {
        if (!sourceLoaded) {
            sourceLoaded = true;
            try (InputStream input = PaymentConfirmationImage.class.getResourceAsStream(RESOURCE_NAME)) {
                if (input != null) {
                    source = ImageIO.read(input);
                }
            } catch (IOException ignored) {
                // Fall back to the generated confirmation graphic.
            }
        }
        return source;
    }

    private static BufferedImage fallback(int size) {
        BufferedImage result = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = result.createGraphics();
        applyQualityHints(graphics);

        graphics.setColor(new Color(12, 34, 27));
        graphics.fillRect(0, 0, size, size);

        int centerX = size / 2;
        // Layout is proportional to size: at 200 the disc centre is (100, 72) with radius 36.
        int centerY = (int) (size * 0.36);
        int radius = (int) (size * 0.18);
        graphics.setColor(new Color(37, 211, 137));
        graphics.fillOval(centerX - radius, centerY - radius, radius * 2, radius * 2);

        graphics.setColor(new Color(8, 48, 35));
        // Stroke width is size/32 but never below 3, so at size 64 it is 3 rather than 2.
        graphics.setStroke(new BasicStroke(Math.max(3f, size / 32f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // With radius 36 and integer division, the tick runs (82, 72) to (96, 84) to (118, 60); y
        // grows downward.
        graphics.drawLine(centerX - radius / 2, centerY, centerX - radius / 8, centerY + radius / 3);
        graphics.drawLine(centerX - radius / 8, centerY + radius / 3, centerX + radius / 2, centerY - radius / 3);

        graphics.setColor(Color.WHITE);
        // Font sizes have floors of 13 and 11 so small images keep readable text.
        drawCentered(graphics, "Compra", centerX, (int) (size * 0.67), Math.max(13, size / 9), Font.BOLD);
        graphics.setColor(new Color(184, 231, 211));
        drawCentered(graphics, "confirmada", centerX, (int) (size * 0.79), Math.max(11, size / 11), Font.PLAIN);
        graphics.dispose();
        return result;
    }

    private static void drawCentered(Graphics2D graphics, String text, int centerX, int baseline, int fontSize, int style) {
        // The font must be set before reading metrics, since getFontMetrics measures the current
        // font.
        graphics.setFont(new Font("SansSerif", style, fontSize));
        FontMetrics metrics = graphics.getFontMetrics();
        // Centres horizontally only, subtracting half the measured width; the vertical position is
        // the baseline itself.
        graphics.drawString(text, centerX - metrics.stringWidth(text) / 2, baseline);
    }

    private static void applyQualityHints(Graphics2D graphics) {
        // Bicubic interpolation governs the downscale in image, while antialiasing smooths the
        // fallback's disc, tick and text.
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
}
