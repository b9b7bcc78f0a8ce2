package com.dallaria.hasty;

import com.dallaria.hasty.lib.zxing.BinaryBitmap;
import com.dallaria.hasty.lib.zxing.RGBLuminanceSource;
import com.dallaria.hasty.lib.zxing.common.HybridBinarizer;
import com.dallaria.hasty.lib.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.Host;
import standin.StandinPlayer;

/** The stand-in host with the plug-in enabled from the test classpath, as the host loads it, and Steve online. */
final class TestServer implements AutoCloseable {
    final Host host;
    final HastyPlugin plugin;
    final StandinPlayer player;
    final Path data;

    TestServer(Path dir, String settings) throws Exception {
        this(dir, settings, "1.21.4-R0.1-SNAPSHOT");
    }

    /** settings, when not null, is written to settings.yml before the plug-in starts. */
    TestServer(Path dir, String settings, String version) throws Exception {
        data = dir.resolve("plugins/Hasty");
        if (settings != null) {
            Files.createDirectories(data);
            Files.writeString(data.resolve("settings.yml"), settings);
        }
        host = new Host(dir.toFile(), version);
        plugin = (HastyPlugin) host.load(getClass().getClassLoader());
        player = host.sync(() -> host.join("Steve"));
    }

    /** Lines as typed into the host, by Steve. */
    void input(String... lines) throws Exception {
        for (String line : lines) host.input(player, line);
    }

    <T> T sync(Callable<T> call) throws Exception {
        return host.sync(call);
    }

    String lastMessage() {
        List<String> messages = player.messages;
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("not reached in " + seconds + " s");
            Thread.sleep(50);
        }
    }

    /** The text of the QR code in a map PNG that the host wrote. */
    static String decodeMap(File png) throws Exception {
        BufferedImage image = ImageIO.read(png);
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        return new QRCodeReader().decode(bitmap).getText();
    }

    File map(int id) {
        return data.resolve("../../maps/map_" + id + ".png").toFile();
    }

    @Override
    public void close() throws Exception {
        host.stop();
    }
}
