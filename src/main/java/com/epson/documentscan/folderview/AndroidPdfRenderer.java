/*
 * Opens a content Uri read-only and uses the platform PdfRenderer either to count its pages or to
 * draw its first page into a bitmap that keeps the page's aspect ratio. Both entry points hold the
 * same class-wide lock while a PdfRenderer is open, so renderer work from every instance runs one
 * call at a time across threads. Failures come back as null or 0 rather than exceptions, except
 * that getPageSize lets an IOException from opening the document propagate.
 */
package com.epson.documentscan.folderview;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

class AndroidPdfRenderer {

    Bitmap createBitmap(Context context, Uri uri, int width, int height) {
        ContentResolver contentResolver = context.getContentResolver();

        // The descriptor is closed by try-with-resources after drawing; a null descriptor is
        // turned into an IOException so it reaches the same catch and yields null.
        try (final ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(uri, "r")) {
            if (fileDescriptor == null) {
                throw new IOException();
            }
            synchronized (AndroidPdfRenderer.class) {
                return drawPdf( width, height, fileDescriptor );
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Renders only page 0, scaled by getRenderSize into an ARGB_8888 bitmap.
     */
    private Bitmap drawPdf(int width, int height, ParcelFileDescriptor fileDescriptor) throws IOException {
            try (PdfRenderer renderer = new PdfRenderer(fileDescriptor)) {
                try (PdfRenderer.Page page = renderer.openPage(0)) {

                    int[] sizes = getRenderSize(page.getWidth(), page.getHeight(), width, height);
                    Bitmap bitmap = Bitmap.createBitmap(sizes[0], sizes[1], Bitmap.Config.ARGB_8888);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                    return bitmap;
                }
            } catch (SecurityException e) {
                return null;
            }
    }

    /**
     * Fits a w×h page inside a twDcv×thDcv box and keeps the ratio; the side that would overflow
     * is pinned to the box. Example: page 600×800 in a 300×300 box gives hw 1.333 and box ratio
     * 1.0 < 1.333, so height stays 300 and width is 300/1.333 = 225, returning {225, 300}.
     */
    int[] getRenderSize(int w, int h, int twDcv, int thDcv) {
        double hw = (double)h / (double)w;

        double twOrg;
        double thOrg;
        // The box is relatively wider than the page, so height is the limiting side.
        if ((double)thDcv / (double)twDcv < hw) {
            twOrg = (double)thDcv / hw;
            thOrg = thDcv;
        } else {
            twOrg = twDcv;
            thOrg = (double)twDcv * hw;
        }
        return new int[] {(int) Math.round(twOrg), (int) Math.round(thOrg)};
    }

    int getPageSize(Context context, Uri fileUri) throws IOException {
        final ContentResolver contentResolver = context.getContentResolver();
        final ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(fileUri, "r");

        if (fileDescriptor == null) {
            throw new IOException();
        }

        synchronized (AndroidPdfRenderer.class) {
            // The descriptor is moved into the try so it is closed along with the renderer, also
            // when the PdfRenderer constructor throws.
            try (ParcelFileDescriptor pfd = fileDescriptor; PdfRenderer renderer = new PdfRenderer(pfd)) {
                return renderer.getPageCount();
            } catch (SecurityException e){
                e.printStackTrace();
                return 0;
            }
        }
    }
}
