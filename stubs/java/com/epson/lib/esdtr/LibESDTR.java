/*
 * Replacement for the maker's document location library. The document is located as the
 * bounding box of the pixels brighter than the scanner's dark background; deskew passes the rows
 * through unchanged; colour JPEGs are converted to 8-bit grey JPEGs.
 */
package com.epson.lib.esdtr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.w3c.dom.Element;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

public class LibESDTR {
    /** Pixels at or below this luminance count as background. */
    private static final int BACKGROUND_LEVEL = 48;

    public int DTR_GetDocumentLocation(ESDTR_ConditionCode cc, JTWEP_DOCLOCATION location, double ratio) {
        JTWEP_DOCLOCATION.Detection image = location.DetectionData;
        int left = image.ImageWidth;
        int top = image.ImageLength;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < image.ImageLength; y++) {
            for (int x = 0; x < image.ImageWidth; x++) {
                if (luminance(image.pImageBaseAddr[y * image.ImageWidth + x]) > BACKGROUND_LEVEL) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            cc.Code = 1;
            return -1;
        }
        JTWEP_LOCATIONDATA result = location.LocationData;
        result.leftPoint = left;
        result.topPoint = top;
        result.locateW = right - left + 1;
        result.locateH = bottom - top + 1;
        result.ActualImgW = result.locateW;
        result.ActualImgH = result.locateH;
        result.xTangent = 0;
        result.yTangent = 0;
        result.Theta.Whole = 0;
        result.Theta.Frac = 0;
        return 0;
    }

    private static int luminance(int argb) {
        return (((argb >> 16) & 0xff) * 299 + ((argb >> 8) & 0xff) * 587 + (argb & 0xff) * 114) / 1000;
    }

    public int DTR_SkewInit(ESDTR_ConditionCode cc, long qualityProfile, int mode, JTWEP_LOCATIONDATA location,
                            ESDTR_SkewObject skew) {
        skew.width = location.ActualImgW;
        skew.height = location.ActualImgH;
        return 0;
    }

    /** Input lines needed for the given output lines: the same, as nothing is rotated. */
    public long DTR_Skew_GetSendInLine(int outLines, ESDTR_SkewObject skew) {
        return outLines;
    }

    public int DTR_Skew_DoDeskew(ESDTR_ConditionCode cc, JIMAGE_SKEW_INFO in, JIMAGE_SKEW_INFO out, ESDTR_SkewObject skew) {
        int width = Math.min(in.Img_Width, out.Img_Width);
        for (int row = 0; row < Math.min(in.Img_Height, out.Img_Height); row++) {
            System.arraycopy(in.pImg_Buf, row * in.Img_Width, out.pImg_Buf, row * out.Img_Width, width);
        }
        return 0;
    }

    public int DTR_SkewClose(ESDTR_ConditionCode cc, ESDTR_SkewObject skew) {
        return 0;
    }

    /** Writes the colour JPEG src as an 8-bit grey JPEG dst; non-zero on success. */
    public static int convertColor24bitTo8bitGrayscale(String src, String dst, int quality) {
        try {
            BufferedImage color = ImageIO.read(new File(src));
            if (color == null) {
                return 0;
            }
            BufferedImage gray = new BufferedImage(color.getWidth(), color.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            gray.getGraphics().drawImage(color, 0, 0, null);
            writeJpeg(gray, new File(dst), quality);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Writes the image as a JPEG of the given quality (1 to 100). */
    public static void writeJpeg(BufferedImage image, File file, int quality) throws IOException {
        writeJpeg(image, file, quality, 0, 0);
    }

    /** Writes the image as a JPEG of the given quality, with its resolution in dpi when not 0. */
    public static void writeJpeg(BufferedImage image, File file, int quality, int xDpi, int yDpi) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
        IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
        if (xDpi > 0 && yDpi > 0) {
            String format = metadata.getNativeMetadataFormatName();
            Element tree = (Element) metadata.getAsTree(format);
            Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
            jfif.setAttribute("resUnits", "1");
            jfif.setAttribute("Xdensity", String.valueOf(xDpi));
            jfif.setAttribute("Ydensity", String.valueOf(yDpi));
            metadata.setFromTree(format, tree);
        }
        file.delete();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, metadata), param);
        } finally {
            writer.dispose();
        }
    }
}
