/*
 * Stand-in for the vendor's map tile web service, which cannot be had here. Every tile is one
 * plain colour per map scheme.
 */
package com.here.android.mpa.stubs;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers with a square PNG, size pixels wide, in one colour for the scheme, and an unknown scheme
 * takes its colour from its hash. A z above 20, or an x or y outside 0 to 2^z−1, gives a 404; at
 * z=2, for example, x and y must be 0 to 3.
 */
final class TileService {
    static final String PREFIX = "/maptile/2.1/maptile/newest/";

    private static final Map<String, Integer> COLOURS = Map.of(
            "normal.day", 0xF2EFE9,
            "satellite.day", 0x2F4F2F,
            "terrain.day", 0xD9D0B4,
            "hybrid.day", 0x3E5C3A,
            "normal.day.grey", 0xC8C8C8);

    /** Path after the prefix: {scheme}/{z}/{x}/{y}/{size}/png8. */
    ServiceStandIn.Reply answer(String path) {
        String[] parts = path.substring(PREFIX.length()).split("/");
        if (parts.length != 6 || !parts[5].equals("png8"))
            return ServiceStandIn.Reply.error(404, "Unknown tile path " + path);
        long z, x, y;
        int size;
        try {
            z = Long.parseLong(parts[1]);
            x = Long.parseLong(parts[2]);
            y = Long.parseLong(parts[3]);
            size = Integer.parseInt(parts[4]);
        } catch (NumberFormatException e) {
            return ServiceStandIn.Reply.error(404, "Unknown tile path " + path);
        }
        if (z < 0 || z > 20 || x < 0 || y < 0 || x >= 1L << z || y >= 1L << z)
            return ServiceStandIn.Reply.error(404, "No tile " + z + "/" + x + "/" + y);
        if (size < 1 || size > 1024)
            return ServiceStandIn.Reply.error(400, "Bad tile size " + size);
        return new ServiceStandIn.Reply(200, "image/png", png(size, colour(parts[0])));
    }

    static int colour(String scheme) {
        return COLOURS.getOrDefault(scheme, scheme.hashCode() & 0xFFFFFF);
    }

    private static byte[] png(int size, int rgb) {
        byte[] r = {(byte) (rgb >> 16)}, g = {(byte) (rgb >> 8)}, b = {(byte) rgb};
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 1, r, g, b));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
