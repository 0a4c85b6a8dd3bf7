/*
 * Locates the JPEG images stored byte-for-byte inside a scanned PDF. It decodes them as scaled
 * bitmaps, copies them out to numbered .jpg files and reads a page count. A byte scan
 * (SearchJfifMarker) finds each image's start and end offsets, and the resulting list lives in
 * mScanPagePdfList, which every lookup reuses. That list is persisted through Java serialization
 * to a per-PDF .info file in a ScanInfo folder. SearchMarker is the gate: it tries that cache
 * first and scans only when no list exists yet, so once the list is set it is reused for whatever
 * path is passed later.
 */
package com.epson.documentscan.dataaccess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Serializable so writeCache can store the whole instance; the private writeObject/readObject at
 * the bottom define the actual stream layout.
 */
public class ScanImageAccess implements Serializable {
	private static final long serialVersionUID = 1;

	private final static int THUMBNAIL_DEFAULT_H = 256;
	private final static int THUMBNAIL_DEFAULT_W = 256;
	private final static int PREVIEW_DEFAULT_H = 1024;
	private final static int PREVIEW_DEFAULT_W = 1024;

	/**
	 * Upper bound, 1 MiB, for each BufferedInputStream and for each copy chunk in ExtractJfifFile;
	 * smaller files get a buffer of exactly their size.
	 */
	private final static int MAX_READ_BUFFER_SIZE = 1*1024*1024;

	private final static char ID_MARKER = 0xFF;
	private final static char ID_SOI = 0xD8;
	private final static char ID_EOI = 0xD9;
	private final static char ID_APP0 = 0xE0;
	private final static char[] ID_JFIF = {0x4A, 0x46, 0x49, 0x46, 0x00};
	private final static char[] ID_COUNT = {0x2F, 0x43, 0x6F, 0x75, 0x6E, 0x74, 0x20};
	/**
	 * Length in bytes of a JPEG marker (0xFF plus its id), used to step from a marker's position
	 * to the byte after it.
	 */
	private final static int MARKER_SIZE = 2;

	private final static String SCAN_INFO = "/ScanInfo";
	private final static String CACHE_FILE_SUFFIX = ".info";

	public String mCacheFolder = null;
	/**
	 * Offsets of each embedded image, shared by all lookups; null until loaded from the cache file
	 * or found by a scan.
	 */
	public ArrayList<ScanPdfInfoTest> mScanPagePdfList = null;

	public ScanImageAccess(String pdf_path) {
		// The cache folder is a ScanInfo subfolder of the directory that holds the PDF, created on
		// first use.
		String child_root = new File(pdf_path).getParent() + SCAN_INFO;

		File dir = new File(child_root);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		mCacheFolder = dir.getPath();
	}

	/**
	 * Builds a page list from known JPEG file sizes, in order, with 1-based page numbers, so
	 * SearchJfifMarker can jump over each image instead of scanning its bytes. It skips the cache
	 * lookup, always rescans jobPath and rewrites the cache. If the scan finds nothing, the shared
	 * list becomes null and no cache is written; a null or empty jpegList changes nothing.
	 */
	public void MakePageCache(String jobPath, ArrayList<String> jpegList) {
		if (jpegList != null && jpegList.size() > 0) {
			ArrayList<ScanPdfInfoTest> tempList = new ArrayList<ScanPdfInfoTest>();
			int nPage = 0;
			while (nPage < jpegList.size()) {
				File tempFile = new File(jpegList.get(nPage));
				tempList.add(new ScanPdfInfoTest((int)tempFile.length(), jobPath, ++nPage));
			}
			mScanPagePdfList = SearchJfifMarker(jobPath, tempList);
			if (mScanPagePdfList != null) {
				storeCache(jobPath);
			}
		}
	}

	/**
	 * Reorders the shared list in place; because getImage indexes into this list, sorting changes
	 * which page an index returns.
	 */
	public void sortPage(boolean isAsc) {
		if (mScanPagePdfList != null && mScanPagePdfList.size() > 1) {
			if (isAsc) {
				Collections.sort(mScanPagePdfList, new PdfComparatorAscendingOrder()); // ascending order
			} else {
				Collections.sort(mScanPagePdfList, new PdfComparatorDescendingOrder());
			}
		}
	}

	private boolean loadCache(String pdf_path) {
		String file_name = new File(pdf_path).getName();

		// The cache file is the PDF's file name plus .info, so scan.pdf maps to scan.pdf.info in
		// the cache folder.
		return readCache(file_name);
	}

	private void storeCache(String pdf_path) {
		String file_name = new File(pdf_path).getName();

		writeCache(file_name);
	}

	private boolean readCache(String file_name) {
		File cacheFile = new File(mCacheFolder, file_name + CACHE_FILE_SUFFIX);
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(cacheFile);
			// Deserialization accepts only this class and ScanPdfInfoTest; any other class raises
			// InvalidClassException, which the IOException handler catches, so readCache returns
			// false.
			ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.equals(ScanImageAccess.class.getName()) && !name.equals(ScanPdfInfoTest.class.getName())) {
						throw new InvalidClassException(name, "Unexpected class in cache file");
					}
					return super.resolveClass(desc);
				}
			};

			ScanImageAccess objData = (ScanImageAccess)ois.readObject();
			// Only the page list is taken from the stored object; its stored mCacheFolder is
			// ignored.
			mScanPagePdfList = objData.mScanPagePdfList;

			ois.close();
			fis.close();

			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();

			// An unresolvable class makes the cache unreadable, so the file is deleted and the
			// next SearchMarker scans and writes a new one.
			cacheFile.delete();
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	private void writeCache(String file_name) {
		File cacheFile = new File(mCacheFolder, file_name + CACHE_FILE_SUFFIX);
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(cacheFile);
			oos = new ObjectOutputStream(fos);
			// Writes this whole instance; the private writeObject below decides what actually goes
			// into the file.
			oos.writeObject(this);

			oos.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public Bitmap getThumbnail(String pdf_path, int index) {
		return getImage(pdf_path, index, THUMBNAIL_DEFAULT_W, THUMBNAIL_DEFAULT_H);
	}

	public Bitmap getPreview(String pdf_path, int index, int maxWidth, int maxHeight) {
		// A zero limit means 1024 for that side; other values pass through unchanged.
		if(maxWidth == 0) { maxWidth = PREVIEW_DEFAULT_W; }
		if(maxHeight == 0) { maxHeight = PREVIEW_DEFAULT_H; }

		return getImage(pdf_path, index, maxWidth, maxHeight);
	}

	/**
	 * A negative index decodes the image at byte 0 of the file. Otherwise the page list is loaded
	 * or scanned once, and the index must lie within it, since get throws otherwise; a missing
	 * list returns null.
	 */
	public Bitmap getImage(String pdf_path, int index, int maxWidth, int maxHeight) {
		Bitmap ret = null;

		if(index < 0) {
			// decode from the start of the file
			ret = loadImage(pdf_path, 0, maxWidth, maxHeight);
		}else {
			if(mScanPagePdfList == null) {
				mScanPagePdfList = SearchMarker(pdf_path);
			}
			if(mScanPagePdfList != null && mScanPagePdfList.size() > 0) {
				ret = loadImage(pdf_path, mScanPagePdfList.get(index).index_soi, maxWidth, maxHeight);
			}
		}

		return ret;
	}

	/**
	 * Decodes in two passes on two fresh streams, because the bounds-only pass consumes the first
	 * stream. header_size is the byte offset where the JPEG data starts, skipped before each
	 * decode.
	 */
	private Bitmap loadImage(String pdf_path, int header_size, int maxWidth, int maxHeight) {
		Bitmap ret = null;
		FileInputStream fis = null;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();

			fis = new FileInputStream(pdf_path);
			fis.skip(header_size);
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			// compute inSampleSize value
			options.inSampleSize = 1;
			// Example: for a 3000x2000 image and a 1024 limit the width is larger, so the height
			// sets the factor, round(2000/1024) = 2; with the 256 thumbnail limit it is round(7.8)
			// = 8.
			if(options.outHeight > maxHeight || options.outWidth > maxWidth) {
				if(options.outWidth > options.outHeight) {
					options.inSampleSize = Math.round((float)options.outHeight / (float)maxHeight);
				}else {
					options.inSampleSize = Math.round((float)options.outWidth / (float)maxWidth);
				}
			}
			// The factor is never below 2, so even small images decode at half size or less.
			if(options.inSampleSize < 2) { options.inSampleSize = 2; }

			// read image
			fis = new FileInputStream(pdf_path);
			fis.skip(header_size);
			options.inJustDecodeBounds = false;
			// RGB_565 stores 2 bytes per pixel with no alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			ret = BitmapFactory.decodeStream(fis, null, options);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * Returns the number of files written, or 0 if no image was found or any page failed. The list
	 * passed on is the shared mScanPagePdfList, so each successful copy overwrites that entry's
	 * pdf_path with the new file name.
	 */
	public int extractJpegFile(String pdf_path, String dest_path, String dest_name) {
		int ret = 0;
		ArrayList<ScanPdfInfoTest> tempList = SearchMarker(pdf_path);
		if(tempList != null && tempList.size() > 0) {
			ret = ExtractJfifFile(tempList, pdf_path, dest_path, dest_name);
			// On a partial result, only entries whose pdf_path now equals the name built for them
			// count as written; those files are deleted and the result forced to 0, so no partial
			// set remains.
			if(tempList.size() != ret) {
				ArrayList<ScanPdfInfoTest> written = new ArrayList<ScanPdfInfoTest>();
				for(int i=0; i<tempList.size(); i++) {
					String file_name = String.format(Locale.US, "%s/%s_%04d.jpg", dest_path, dest_name, i+1);
					if(file_name.equals(tempList.get(i).pdf_path)) { written.add(tempList.get(i)); }
				}
				DeleteJfifFile(written);
				ret = 0;
			}
		}

		return ret;
	}

	public ArrayList<ScanPdfInfoTest> getJpegIndex(String pdf_path) {
		return SearchMarker(pdf_path);
	}

	public int getPageCount(String pdf_path) {
		int ret = 0;

		// Prefers the cached list. Otherwise it takes the digits that follow the seven ID_COUNT
		// bytes, up to the first other byte.
		boolean hasCache = loadCache(pdf_path);

		if(hasCache && mScanPagePdfList != null) {
			ret = mScanPagePdfList.size();
		}

		// Falls back to the byte scan when there is no cache file or it holds no pages; a cache
		// file that was read has also replaced mScanPagePdfList.
		if(ret <= 0) {
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			int file_size = 0;

			try {
				fis = new FileInputStream(pdf_path);
				file_size = fis.available();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if(file_size > 0) {
				try {
					bis = new BufferedInputStream(fis, (file_size<MAX_READ_BUFFER_SIZE) ? file_size : MAX_READ_BUFFER_SIZE);

					String num = "";
					int i = 0;
					int index = -1;
					int tmp = bis.read();
					while(i < file_size) {
						// index counts consecutive bytes that equal any of the seven ID_COUNT
						// values, in any order; the seventh such byte makes it 6, and from then on
						// digits are appended until a non-digit stops the loop, including -1 at
						// end of file.
						if(index == 6) {
							if(tmp < '0' || tmp > '9') { break; }
							num += (char)tmp;
						}else {
							if(tmp == -1) { break; }
							if(tmp == ID_COUNT[0] || tmp == ID_COUNT[1] || tmp == ID_COUNT[2] || tmp == ID_COUNT[3] || tmp == ID_COUNT[4] || tmp == ID_COUNT[5] || tmp == ID_COUNT[6]) {
								++index;
							}else {
								index = -1;
							}
						}
						tmp = bis.read();
						++i;
					}

					if(num.length() > 0) {
						// Example: seven matching bytes followed by "12" and a space yield 12.
						ret = Integer.parseInt(num);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// close stream
			if(bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	private ArrayList<ScanPdfInfoTest> SearchMarker(String pdf_path) {
		return SearchMarker(pdf_path, null);
	}

	/**
	 * Scans only when neither an earlier call nor the cache file supplied a list; a scan that
	 * finds images is written to the cache.
	 */
	private ArrayList<ScanPdfInfoTest> SearchMarker(String pdf_path, ArrayList<ScanPdfInfoTest> pageList) {
		if(mScanPagePdfList == null) { loadCache(pdf_path); }

		if(mScanPagePdfList == null) {
			mScanPagePdfList = SearchJfifMarker(pdf_path, pageList);
			if(mScanPagePdfList != null) {
				storeCache(pdf_path);
			}
		}

		return mScanPagePdfList;
	}

	/**
	 * Walks the file one byte at a time, with i as the offset, and records an entry for each start
	 * sequence FF D8 FF E0 paired with the next end marker FF D9 after it. Returns null rather
	 * than an empty list when no image is found.
	 */
	private ArrayList<ScanPdfInfoTest> SearchJfifMarker(String pdf_path, ArrayList<ScanPdfInfoTest> pageList) {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		int file_size = 0;
		ArrayList<ScanPdfInfoTest> ret = new ArrayList<ScanPdfInfoTest>();

		try {
			fis = new FileInputStream(pdf_path);
			file_size = fis.available();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(file_size > 0) {
			try {
				int i = 0;
				int index_marker = -1;
				int index_soi_id = -1;	// position of the SOI id byte
				int index_soi = -1;		// start of the JPEG data
				int index_eoi = -1;
				int page_count = 0;
				bis = new BufferedInputStream(fis, (file_size<MAX_READ_BUFFER_SIZE) ? file_size : MAX_READ_BUFFER_SIZE);
				int ch = bis.read();
				while(i < file_size && ch != -1) {
					// next_marker carries an FF byte's position to the next step, so
					// index_marker+1 == i means the previous byte was FF; any byte other than FF,
					// D8, D9 or E0 clears it and the pending SOI position.
					int next_marker = index_marker;
					int end_marker = index_eoi;
					if(ch == (int)ID_MARKER) {
						next_marker = i;
					}else if(ch == (int)ID_SOI) {
						if(index_marker+1 == i) {
							index_soi_id = i;
						}
					}else if(ch == (int)ID_EOI) {
						if(index_soi > -1 && index_marker+1 == i) {
							// end_marker is the offset of the FF in FF D9, taken only once a start
							// has been found.
							end_marker = index_marker;
						}
					}else if(ch == (int)ID_APP0) {
						if(index_marker+1 == i && index_soi_id+2 == i) {
							// the JPEG data begins at the marker before the SOI id
							index_soi = i - 3;
							if(pageList != null) {
								// pageList is indexed by the number of pages recorded so far, so
								// the Nth start uses the Nth known file size.
								int size = pageList.get(page_count).file_size;
								if(size > 0) {
									end_marker = index_soi + size - MARKER_SIZE;
									// The end is placed without scanning: for size 50000 at offset
									// 100, end_marker = 50098 and 49996 bytes are skipped after
									// the four marker bytes, so the next byte read is at offset
									// 50100, just past the image.
									int skip_size = size - MARKER_SIZE*2;
									int skipped = 0;
									while(skipped < skip_size) {
										long n = bis.skip(skip_size - skipped);
										if(n <= 0) { break; }
										skipped += n;
									}
									i += skipped;
								}
							}
						}
					}else {
						next_marker = -1;
						index_soi_id = -1;
					}

					// An entry needs an end after its start; once stored, both reset for the next
					// image. With pageList, scanning stops after its last page.
					if(index_soi > -1 && end_marker > index_soi) {
						ret.add(new ScanPdfInfoTest(index_soi, end_marker, pdf_path, ++page_count));
						if(pageList != null && page_count >= pageList.size()) {
							break;
						}
						index_soi = -1;
						index_eoi = -1;
					}else {
						index_eoi = end_marker;
					}

					ch = bis.read();
					++i;
					index_marker = next_marker;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// close stream
		if(bis != null) {
			try {
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return ret.size() <= 0 ? null : ret;
	}

	/**
	 * Copies each entry's file_size bytes from one sequential input stream into
	 * dest_path/dest_name_0001.jpg, _0002.jpg and so on; skip distances are relative to the
	 * previous entry, so entries must be in file order.
	 */
	private int ExtractJfifFile(ArrayList<ScanPdfInfoTest> tempList, String pdf_path, String dest_path, String dest_name) {
		int ret = 0;

		FileInputStream fis = null;
		FileOutputStream fos = null;
		int file_size = 0;

		try {
			fis = new FileInputStream(pdf_path);

			for(int i=0; i<tempList.size(); i++) {
				String file_name = String.format(Locale.US, "%s/%s_%04d.jpg", dest_path, dest_name, i+1);
				fos = new FileOutputStream(file_name);

				int skip_size = 0;

				if(i == 0) {
					skip_size = tempList.get(i).index_soi;
				}else {
					// The stream is taken to sit just past the previous end marker (index_eoi +
					// 2), so only the gap to the next start is skipped; a previous end at 50098
					// and a next start at 50100 skip 0 bytes.
					skip_size = tempList.get(i).index_soi - (tempList.get(i-1).index_eoi+MARKER_SIZE);
				}
				file_size = tempList.get(i).file_size;
				fis.skip(skip_size);

				int one_read_buffer_size = MAX_READ_BUFFER_SIZE;
				if(file_size < one_read_buffer_size) {
					one_read_buffer_size = file_size;
				}

				// Copies in chunks of at most 1 MiB; the last chunk is sized to what remains.
				while(file_size > 0) {
					byte[] byte_buffer = new byte[(file_size < one_read_buffer_size) ? file_size : one_read_buffer_size];

					fis.read(byte_buffer);
					fos.write(byte_buffer);

					file_size -= one_read_buffer_size;
				}

				try {
					fos.close();

					// Only after a successful close does the entry point at the new file and the
					// count rise; extractJpegFile relies on this to find what to delete.
					tempList.get(i).pdf_path = file_name;
					++ret;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// close stream
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	private void DeleteJfifFile(ArrayList<ScanPdfInfoTest> tempList) {
		for (int i=0; i<tempList.size(); i++) {
			// Entries with a null or empty pdf_path are skipped.
			if ((tempList.get(i).pdf_path != null) && (tempList.get(i).pdf_path.length()>0) ) {
				new File(tempList.get(i).pdf_path).delete();
			}
		}
	}

	private class PdfComparatorDescendingOrder implements Comparator<ScanPdfInfoTest> {
		// descending order
		@Override
		public int compare(ScanPdfInfoTest lhs, ScanPdfInfoTest rhs) {
			// Returns -1 or 1 only; equal page numbers compare as 1.
			return lhs.page_number > rhs.page_number ? -1 : 1;
		}
	}

	private class PdfComparatorAscendingOrder implements Comparator<ScanPdfInfoTest> {
		// ascending order
		@Override
		public int compare(ScanPdfInfoTest lhs, ScanPdfInfoTest rhs) {
			// Returns -1 or 1 only; equal page numbers compare as 1.
			return lhs.page_number < rhs.page_number ? -1 : 1;
		}

	}

	/*****************************************************
	* Serializable
	******************************************************/
	private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
		// data format version
		long version = 1;
		// Layout: a long version, always 1 here, then the folder as UTF, a page count and one
		// object per page.
		stream.writeLong(version);

		writeObject_v0001(stream);
	}

	private void readObject(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
		// data format version
		long version = stream.readLong();

		// Versions 1 and 2 share one layout; any other version reads nothing more, leaving both
		// fields at their default null.
		if(version == 1) {
			readObject_v0001(stream);
		}else if(version == 2) {
			readObject_v0002(stream);
		}
	}

	private void writeObject_base(java.io.ObjectOutputStream stream) throws java.io.IOException {
		stream.writeUTF(mCacheFolder);

		// A null or empty list is written as count 0, which readObject_base turns back into null.
		if(mScanPagePdfList != null && mScanPagePdfList.size() > 0) {
			stream.writeInt(mScanPagePdfList.size());
			for(ScanPdfInfoTest data : mScanPagePdfList) {
				stream.writeObject(data);
			}
		}else {
			stream.writeInt(0);
		}
	}

	private void readObject_base(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
		mCacheFolder = stream.readUTF();

		int page_count = stream.readInt();
		if(page_count > 0) {
			mScanPagePdfList = new ArrayList<ScanPdfInfoTest>();

			for(int i=0; i<page_count; i++) {
				ScanPdfInfoTest objData = (ScanPdfInfoTest)stream.readObject();
				mScanPagePdfList.add(objData);
			}
		}else {
			mScanPagePdfList = null;
		}
	}

	private void writeObject_v0001(java.io.ObjectOutputStream stream) throws java.io.IOException {
		writeObject_base(stream);
	}

	private void readObject_v0001(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
		readObject_base(stream);
	}

	private void writeObject_v0002(java.io.ObjectOutputStream stream) throws java.io.IOException {
		writeObject_v0001(stream);
	}

	private void readObject_v0002(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
		readObject_v0001(stream);
	}

	public ArrayList<ScanPdfInfoTest> getPageList() {
		return mScanPagePdfList;
	}
}
