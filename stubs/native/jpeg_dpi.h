/* Shared by the JNI stand-ins: the resolution a JPEG file's JFIF header gives. */
#ifndef JPEG_DPI_H
#define JPEG_DPI_H

#include <stdio.h>

/* The horizontal and vertical dots per inch of the JPEG at path, 300 when it gives none. */
static void jpeg_dpi(const char *path, double *x, double *y) {
    unsigned char h[18];
    *x = *y = 300;
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return;
    }
    /* SOI, APP0 marker, length, "JFIF\0", version, units, X density, Y density. */
    if (fread(h, 1, sizeof h, f) == sizeof h && h[0] == 0xFF && h[1] == 0xD8 && h[2] == 0xFF && h[3] == 0xE0
            && h[6] == 'J' && h[7] == 'F' && h[8] == 'I' && h[9] == 'F') {
        int xd = (h[14] << 8) | h[15];
        int yd = (h[16] << 8) | h[17];
        if (h[13] != 0 && xd > 0 && yd > 0) {
            *x = h[13] == 2 ? xd * 2.54 : xd;
            *y = h[13] == 2 ? yd * 2.54 : yd;
        }
    }
    fclose(f);
}

#endif
