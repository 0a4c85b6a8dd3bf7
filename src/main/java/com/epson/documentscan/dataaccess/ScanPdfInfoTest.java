/*
 * Records where one page's image lies inside a PDF file as start and end byte offsets, and decodes
 * it with BitmapFactory after skipping to the start offset. Call getBitmapFactoryOptions first to
 * read the image bounds, then getBitmap to decode.
 */
package com.epson.documentscan.dataaccess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

public class ScanPdfInfoTest implements Serializable {
	public final static int IMAGE_TYPE_JPEG = 1;
	public final static int IMAGE_TYPE_CCITT_G4 = 2;
	private final static int MARKER_SIZE = 2;	// マーカーのサイズ
	public int index_soi;
	public int index_eoi;
	public String pdf_path;

	public int image_type = IMAGE_TYPE_JPEG;

	public int file_size;

	public int page_number;

    private static final long serialVersionUID = 1L;

	public ScanPdfInfoTest(int soi, int eoi, String pdf_file_path, int pageNum) {
		index_soi = soi;
		index_eoi = eoi;
		// eoi is where the 2-byte end marker starts, so the size includes that marker; soi 100 and
		// eoi 5098 give 5000.
		file_size = eoi - soi + MARKER_SIZE;
		pdf_path = pdf_file_path;
		page_number = pageNum;
	}

	/**
	 * With index_soi at 0, decoding starts at byte 0 of pdf_path.
	 */
	public ScanPdfInfoTest(int size, String pdf_file_path, int pageNum) {
		index_soi = 0;
		index_eoi = 0;
		file_size = size;
		pdf_path = pdf_file_path;
		page_number = pageNum;
	}

	public BitmapFactory.Options getBitmapFactoryOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();

		try (FileInputStream fis = new FileInputStream(pdf_path)) {
			fis.skip(index_soi);
			// Only the bounds are decoded into options; returns null if the file cannot be opened
			// or read.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			options = null;
		} catch (IOException e) {
			e.printStackTrace();
			options = null;
		}

		return options;
	}
	/**
	 * If options still has inJustDecodeBounds set, BitmapFactory returns no bitmap, so callers
	 * must clear it before reusing the options from getBitmapFactoryOptions. Returns null on open
	 * or read failure.
	 */
	public Bitmap getBitmap(BitmapFactory.Options options) {
		Bitmap bitmap = null;
		try (FileInputStream fis = new FileInputStream(pdf_path)) {
			fis.skip(index_soi);
			bitmap = BitmapFactory.decodeStream(fis, null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
