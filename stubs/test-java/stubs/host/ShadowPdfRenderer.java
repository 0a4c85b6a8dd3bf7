/*
 * Stand-in for the host's PDF renderer (android.graphics.pdf.PdfRenderer, which Robolectric does
 * not run), registered in robolectric.properties. It reads the PDFs this app writes: one image per
 * page, pages and images in file order. It gives the page count and page sizes and draws a page's
 * JPEG image; other images are drawn as a white page.
 */
package stubs.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The real PdfRenderer lays out each page's own content. This shadow only finds the pages and
 * image streams by pattern in the raw bytes, and gives the n-th page the n-th image in file order.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page[^s].*?/MediaBox\\s*\\[\\s*([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)", Pattern.DOTALL);
    private static final Pattern IMAGE = Pattern.compile("/Subtype\\s*/Image(.*?)stream\\r?\\n", Pattern.DOTALL);

    /** A page: its size in points and its image, a JPEG or null. */
    static final class PdfPage {
        int width;
        int height;
        byte[] jpeg;
    }

    @RealObject
    private PdfRenderer mReal;
    private final List<PdfPage> mPages = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        byte[] pdf = out.toByteArray();
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("not a PDF");
        }
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            PdfPage p = new PdfPage();
            p.width = Math.round(Float.parseFloat(page.group(3)) - Float.parseFloat(page.group(1)));
            p.height = Math.round(Float.parseFloat(page.group(4)) - Float.parseFloat(page.group(2)));
            mPages.add(p);
        }
        Matcher image = IMAGE.matcher(text);
        for (int i = 0; i < mPages.size() && image.find(); i++) {
            if (image.group(1).contains("/DCTDecode")) {
                int end = text.indexOf("endstream", image.end());
                mPages.get(i).jpeg = Arrays.copyOfRange(pdf, image.end(), end);
            }
        }
    }

    @Implementation
    protected int getPageCount() {
        return mPages.size();
    }

    /**
     * The real openPage refuses a second page while one is still open and throws
     * IllegalArgumentException for an index out of range. This one makes no open-page check, and a
     * bad index fails in List.get with IndexOutOfBoundsException.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ReflectionHelpers.ClassParameter.from(PdfRenderer.class, mReal),
                ReflectionHelpers.ClassParameter.from(int.class, index));
        ShadowPage shadow = Shadow.extract(page);
        shadow.mPage = mPages.get(index);
        return page;
    }

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PdfPage mPage;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return mPage.width;
        }

        @Implementation
        protected int getHeight() {
            return mPage.height;
        }

        /**
         * The real render draws the page's content through destClip and transform and follows
         * renderMode. Here all three are ignored: the bitmap is filled white and the page's JPEG,
         * if any, is stretched over the whole of it.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            Canvas canvas = new Canvas(destination);
            canvas.drawColor(Color.WHITE);
            Bitmap image = mPage.jpeg == null ? null : BitmapFactory.decodeByteArray(mPage.jpeg, 0, mPage.jpeg.length);
            if (image != null) {
                canvas.drawBitmap(image, null, new RectF(0, 0, destination.getWidth(), destination.getHeight()), null);
            }
        }

        @Implementation
        protected void close() {
        }
    }
}
