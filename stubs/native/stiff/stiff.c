/*
 * JNI glue for util/LibSTiff on Debian's libtiff, libjpeg and libharu, standing in for the
 * maker's "stiff" build: black-and-white pages as CCITT G4 TIFF, G4 TIFF to PDF, the image data
 * of a PDF page back to TIFF, and TIFF to JPEG. Every call returns 0 on success.
 */
#include <jni.h>
#include <hpdf.h>
#include <jpeglib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <tiffio.h>

#include "../jpeg_dpi.h"

#define BLACK_LEVEL 128

static void on_pdf_error(HPDF_STATUS error, HPDF_STATUS detail, void *data) {
}

/* Decodes the JPEG at path as grey rows; returns the pixels (width x height), to be freed. */
static unsigned char *read_gray_jpeg(const char *path, int *width, int *height) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return NULL;
    }
    struct jpeg_decompress_struct cinfo;
    struct jpeg_error_mgr jerr;
    cinfo.err = jpeg_std_error(&jerr);
    jpeg_create_decompress(&cinfo);
    jpeg_stdio_src(&cinfo, f);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = JCS_GRAYSCALE;
    jpeg_start_decompress(&cinfo);
    *width = cinfo.output_width;
    *height = cinfo.output_height;
    unsigned char *pixels = malloc((size_t) *width * *height);
    while (cinfo.output_scanline < cinfo.output_height) {
        JSAMPROW row = pixels + (size_t) cinfo.output_scanline * *width;
        jpeg_read_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_decompress(&cinfo);
    jpeg_destroy_decompress(&cinfo);
    fclose(f);
    return pixels;
}

static void set_bilevel_fields(TIFF *tif, int width, int height, double dpi_x, double dpi_y) {
    TIFFSetField(tif, TIFFTAG_IMAGEWIDTH, width);
    TIFFSetField(tif, TIFFTAG_IMAGELENGTH, height);
    TIFFSetField(tif, TIFFTAG_BITSPERSAMPLE, 1);
    TIFFSetField(tif, TIFFTAG_SAMPLESPERPIXEL, 1);
    TIFFSetField(tif, TIFFTAG_COMPRESSION, COMPRESSION_CCITTFAX4);
    TIFFSetField(tif, TIFFTAG_PHOTOMETRIC, PHOTOMETRIC_MINISWHITE);
    TIFFSetField(tif, TIFFTAG_FILLORDER, FILLORDER_MSB2LSB);
    TIFFSetField(tif, TIFFTAG_PLANARCONFIG, PLANARCONFIG_CONTIG);
    TIFFSetField(tif, TIFFTAG_ROWSPERSTRIP, height);
    TIFFSetField(tif, TIFFTAG_RESOLUTIONUNIT, RESUNIT_INCH);
    TIFFSetField(tif, TIFFTAG_XRESOLUTION, (float) dpi_x);
    TIFFSetField(tif, TIFFTAG_YRESOLUTION, (float) dpi_y);
}

JNIEXPORT jint JNICALL Java_com_epson_documentscan_util_LibSTiff_jpeg2tiffNative(
        JNIEnv *env, jobject self, jobjectArray jpegs, jstring tiffPath, jint colorSpace) {
    const char *out = (*env)->GetStringUTFChars(env, tiffPath, NULL);
    TIFF *tif = TIFFOpen(out, "w");
    (*env)->ReleaseStringUTFChars(env, tiffPath, out);
    if (tif == NULL) {
        return -1;
    }
    int count = (*env)->GetArrayLength(env, jpegs);
    int result = 0;
    for (int page = 0; page < count && result == 0; page++) {
        jstring name = (jstring) (*env)->GetObjectArrayElement(env, jpegs, page);
        const char *path = (*env)->GetStringUTFChars(env, name, NULL);
        int width, height;
        double dpi_x, dpi_y;
        jpeg_dpi(path, &dpi_x, &dpi_y);
        unsigned char *pixels = read_gray_jpeg(path, &width, &height);
        (*env)->ReleaseStringUTFChars(env, name, path);
        if (pixels == NULL) {
            result = -2;
            break;
        }
        set_bilevel_fields(tif, width, height, dpi_x, dpi_y);
        TIFFSetField(tif, TIFFTAG_SUBFILETYPE, FILETYPE_PAGE);
        TIFFSetField(tif, TIFFTAG_PAGENUMBER, page, count);
        int line = (width + 7) / 8;
        unsigned char *bits = malloc(line);
        for (int y = 0; y < height && result == 0; y++) {
            memset(bits, 0, line);
            for (int x = 0; x < width; x++) {
                if (pixels[(size_t) y * width + x] < BLACK_LEVEL) {
                    bits[x / 8] |= 0x80 >> (x % 8);
                }
            }
            if (TIFFWriteScanline(tif, bits, y, 0) < 0) {
                result = -3;
            }
        }
        free(bits);
        free(pixels);
        if (result == 0 && !TIFFWriteDirectory(tif)) {
            result = -4;
        }
    }
    TIFFClose(tif);
    return result;
}

JNIEXPORT jint JNICALL Java_com_epson_documentscan_util_LibSTiff_tiff2pdfNative(
        JNIEnv *env, jobject self, jstring tiffPath, jstring pdfPath) {
    const char *in = (*env)->GetStringUTFChars(env, tiffPath, NULL);
    TIFF *tif = TIFFOpen(in, "r");
    (*env)->ReleaseStringUTFChars(env, tiffPath, in);
    if (tif == NULL) {
        return -1;
    }
    HPDF_Doc pdf = HPDF_New(on_pdf_error, NULL);
    /* Image compression makes libharu store the 1-bit pages as CCITT G4. */
    HPDF_SetCompressionMode(pdf, HPDF_COMP_IMAGE);
    int result = 0;
    do {
        uint32_t width, height;
        uint16_t photometric = PHOTOMETRIC_MINISWHITE;
        float dpi_x = 300, dpi_y = 300;
        TIFFGetField(tif, TIFFTAG_IMAGEWIDTH, &width);
        TIFFGetField(tif, TIFFTAG_IMAGELENGTH, &height);
        TIFFGetField(tif, TIFFTAG_PHOTOMETRIC, &photometric);
        TIFFGetField(tif, TIFFTAG_XRESOLUTION, &dpi_x);
        TIFFGetField(tif, TIFFTAG_YRESOLUTION, &dpi_y);
        tmsize_t line = TIFFScanlineSize(tif);
        unsigned char *bits = malloc((size_t) line * height);
        for (uint32_t y = 0; y < height; y++) {
            if (TIFFReadScanline(tif, bits + (size_t) y * line, y, 0) < 0) {
                result = -2;
            }
        }
        HPDF_Image image = result != 0 ? NULL : HPDF_Image_LoadRaw1BitImageFromMem(pdf, bits, width, height,
                line, photometric == PHOTOMETRIC_MINISWHITE ? HPDF_TRUE : HPDF_FALSE, HPDF_TRUE);
        free(bits);
        if (image == NULL) {
            result = result != 0 ? result : -3;
            break;
        }
        HPDF_Page page = HPDF_AddPage(pdf);
        HPDF_REAL w = width * 72 / dpi_x;
        HPDF_REAL h = height * 72 / dpi_y;
        HPDF_Page_SetWidth(page, w);
        HPDF_Page_SetHeight(page, h);
        HPDF_Page_DrawImage(page, image, 0, 0, w, h);
    } while (TIFFReadDirectory(tif));
    TIFFClose(tif);
    if (result == 0) {
        const char *out = (*env)->GetStringUTFChars(env, pdfPath, NULL);
        result = HPDF_SaveToFile(pdf, out) == HPDF_OK ? 0 : -4;
        (*env)->ReleaseStringUTFChars(env, pdfPath, out);
    }
    HPDF_Free(pdf);
    return result;
}

/*
 * Wraps the image data of a PDF page in a TIFF: a JPEG is decoded to grey rows, anything else is
 * taken as CCITT G4 data of a width x height page with 1 for black.
 */
JNIEXPORT jint JNICALL Java_com_epson_documentscan_util_LibSTiff_raw2tiffNative(JNIEnv *env, jobject self,
        jstring rawPath, jint width, jint height, jint frame, jstring tiffPath, jint isMSB) {
    const char *in = (*env)->GetStringUTFChars(env, rawPath, NULL);
    FILE *f = fopen(in, "rb");
    unsigned char *data = NULL;
    long size = 0;
    int jpeg_w = 0, jpeg_h = 0;
    unsigned char *gray = NULL;
    if (f != NULL) {
        fseek(f, 0, SEEK_END);
        size = ftell(f);
        fseek(f, 0, SEEK_SET);
        data = malloc(size > 0 ? size : 1);
        size = (long) fread(data, 1, size, f);
        fclose(f);
        if (size > 2 && data[0] == 0xFF && data[1] == 0xD8) {
            gray = read_gray_jpeg(in, &jpeg_w, &jpeg_h);
        }
    }
    (*env)->ReleaseStringUTFChars(env, rawPath, in);
    if (data == NULL) {
        return -1;
    }
    const char *out = (*env)->GetStringUTFChars(env, tiffPath, NULL);
    TIFF *tif = TIFFOpen(out, "w");
    (*env)->ReleaseStringUTFChars(env, tiffPath, out);
    int result = tif == NULL ? -2 : 0;
    if (tif != NULL && gray != NULL) {
        TIFFSetField(tif, TIFFTAG_IMAGEWIDTH, jpeg_w);
        TIFFSetField(tif, TIFFTAG_IMAGELENGTH, jpeg_h);
        TIFFSetField(tif, TIFFTAG_BITSPERSAMPLE, 8);
        TIFFSetField(tif, TIFFTAG_SAMPLESPERPIXEL, 1);
        TIFFSetField(tif, TIFFTAG_PHOTOMETRIC, PHOTOMETRIC_MINISBLACK);
        TIFFSetField(tif, TIFFTAG_PLANARCONFIG, PLANARCONFIG_CONTIG);
        TIFFSetField(tif, TIFFTAG_ROWSPERSTRIP, jpeg_h);
        for (int y = 0; y < jpeg_h && result == 0; y++) {
            result = TIFFWriteScanline(tif, gray + (size_t) y * jpeg_w, y, 0) < 0 ? -3 : 0;
        }
    } else if (tif != NULL) {
        set_bilevel_fields(tif, width, height, 300, 300);
        result = TIFFWriteRawStrip(tif, 0, data, size) < 0 ? -3 : 0;
    }
    if (tif != NULL) {
        TIFFClose(tif);
    }
    free(gray);
    free(data);
    return result;
}

JNIEXPORT jint JNICALL Java_com_epson_documentscan_util_LibSTiff_tiff2jpegNative(JNIEnv *env, jobject self,
        jstring tiffPath, jstring jpegPath, jint quality, jint colorSpace) {
    const char *in = (*env)->GetStringUTFChars(env, tiffPath, NULL);
    TIFF *tif = TIFFOpen(in, "r");
    (*env)->ReleaseStringUTFChars(env, tiffPath, in);
    if (tif == NULL) {
        return -1;
    }
    uint32_t width = 0, height = 0;
    TIFFGetField(tif, TIFFTAG_IMAGEWIDTH, &width);
    TIFFGetField(tif, TIFFTAG_IMAGELENGTH, &height);
    uint32_t *raster = _TIFFmalloc((tmsize_t) width * height * sizeof(uint32_t));
    int ok = raster != NULL && TIFFReadRGBAImageOriented(tif, width, height, raster, ORIENTATION_TOPLEFT, 0);
    TIFFClose(tif);
    if (!ok) {
        _TIFFfree(raster);
        return -2;
    }
    const char *out = (*env)->GetStringUTFChars(env, jpegPath, NULL);
    FILE *f = fopen(out, "wb");
    (*env)->ReleaseStringUTFChars(env, jpegPath, out);
    if (f == NULL) {
        _TIFFfree(raster);
        return -3;
    }
    int components = colorSpace == 1 ? 1 : 3;
    struct jpeg_compress_struct cinfo;
    struct jpeg_error_mgr jerr;
    cinfo.err = jpeg_std_error(&jerr);
    jpeg_create_compress(&cinfo);
    jpeg_stdio_dest(&cinfo, f);
    cinfo.image_width = width;
    cinfo.image_height = height;
    cinfo.input_components = components;
    cinfo.in_color_space = components == 1 ? JCS_GRAYSCALE : JCS_RGB;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, quality, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    unsigned char *row = malloc((size_t) width * components);
    for (uint32_t y = 0; y < height; y++) {
        for (uint32_t x = 0; x < width; x++) {
            uint32_t p = raster[(size_t) y * width + x];
            if (components == 1) {
                row[x] = (unsigned char) ((TIFFGetR(p) * 299 + TIFFGetG(p) * 587 + TIFFGetB(p) * 114) / 1000);
            } else {
                row[x * 3] = TIFFGetR(p);
                row[x * 3 + 1] = TIFFGetG(p);
                row[x * 3 + 2] = TIFFGetB(p);
            }
        }
        jpeg_write_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    fclose(f);
    free(row);
    _TIFFfree(raster);
    return 0;
}
