/*
 * Replacement for the maker's image library: JPEG and 24-bit BMP conversions, rotations and
 * resizing on files, each returning 0 on success.
 */
package com.epson.sd.common.epimage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class EPImageUtil {
    private static final int ERROR = -1;

    /** Decodes the JPEG src, taking every scale-th pixel, and writes it as a 24-bit BMP. */
    public int jpg2bmp(String src, String dst, int scale) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(src))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (in == null || !readers.hasNext()) {
                return ERROR;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                ImageReadParam param = reader.getDefaultReadParam();
                param.setSourceSubsampling(Math.max(1, scale), Math.max(1, scale), 0, 0);
                return write(toRgb(reader.read(0, param)), dst, "bmp", 0);
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            return ERROR;
        }
    }

    public int bmp2jpg(String src, String dst, int quality) {
        BufferedImage image = read(src);
        return image == null ? ERROR : write(image, dst, "jpeg", quality);
    }

    public int rotateR90Image(String src, String dst) {
        return rotate(src, dst, 1);
    }

    public int rotate180Image(String src, String dst) {
        return rotate(src, dst, 2);
    }

    public int rotateR270Image(String src, String dst) {
        return rotate(src, dst, 3);
    }

    /** Turns the BMP src clockwise by quarter turns into the BMP dst. */
    private int rotate(String src, String dst, int quarters) {
        BufferedImage image = read(src);
        if (image == null) {
            return ERROR;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        boolean swap = quarters % 2 == 1;
        BufferedImage out = new BufferedImage(swap ? height : width, swap ? width : height, BufferedImage.TYPE_3BYTE_BGR);
        AffineTransform turn = new AffineTransform();
        turn.translate(out.getWidth() / 2.0, out.getHeight() / 2.0);
        turn.quadrantRotate(quarters);
        turn.translate(-width / 2.0, -height / 2.0);
        Graphics2D g = out.createGraphics();
        g.drawImage(image, turn, null);
        g.dispose();
        return write(out, dst, "bmp", 0);
    }

    /**
     * Scales the source rectangle (sx0, sy0)-(sx1, sy1) of the BMP src into the rectangle
     * (dx0, dy0)-(dx1, dy1) of a width x height BMP dst.
     */
    public int resizeImage(String src, String dst, int width, int height, int sx0, int sy0, int sx1, int sy1,
                           int dx0, int dy0, int dx1, int dy1) {
        BufferedImage image = read(src);
        if (image == null || width <= 0 || height <= 0) {
            return ERROR;
        }
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, dx0, dy0, dx1 + 1, dy1 + 1, sx0, sy0, sx1 + 1, sy1 + 1, null);
        g.dispose();
        return write(out, dst, "bmp", 0);
    }

    private static BufferedImage read(String path) {
        try {
            return ImageIO.read(new File(path));
        } catch (IOException e) {
            return null;
        }
    }

    private static BufferedImage toRgb(BufferedImage image) {
        if (image.getType() == BufferedImage.TYPE_3BYTE_BGR) {
            return image;
        }
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return rgb;
    }

    private static int write(BufferedImage image, String path, String format, int quality) {
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        File file = new File(path);
        file.delete();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (quality > 0) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(Math.min(100, quality) / 100f);
            }
            writer.write(null, new IIOImage(toRgb(image), null, null), param);
            return 0;
        } catch (IOException e) {
            return ERROR;
        } finally {
            writer.dispose();
        }
    }
}
