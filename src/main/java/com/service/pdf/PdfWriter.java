package com.service.pdf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import export.ExportManager;
import export.ExportManager.ExportSession;
import util.ErrorHandler;

/**
 * Fills a PDF form: the pages of the form (the template) are copied into a new PDF, and texts
 * are written over them at positions in points from the top left corner of a page. Named
 * positions (fields) are set with setField. close writes "fileName.pdf" into the exports folder.
 */
public class PdfWriter {
	/** Resolution of the copied form pages, in pixels per point. */
	private static final float SCALE = 2f;

	/** A place on a page of the form, in points from its top left corner (y is the text's baseline). */
	public static class Position {
		public final int page;
		public final float x;
		public final float y;

		public Position(int page, float x, float y) {
			this.page = page;
			this.x = x;
			this.y = y;
		}
	}

	private static class Text {
		final Position position;
		final String text;
		final float size;

		Text(Position position, String text, float size) {
			this.position = position;
			this.text = text;
			this.size = size;
		}
	}

	private final Activity activity;
	private final List<Bitmap> pages = new ArrayList<Bitmap>();
	private final List<float[]> pageSizes = new ArrayList<float[]>();
	private final List<Text> texts = new ArrayList<Text>();
	private final Map<String, Position> fields = new HashMap<String, Position>();
	private File file;

	public PdfWriter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Reads the pages of the form in template; with drawTemplate they are drawn under the texts,
	 * otherwise the pages stay blank at the form's size. The result goes to the exports folder as
	 * fileName.pdf, whose Uri output gives from now on. False (the error logged) when the form
	 * cannot be read.
	 */
	public boolean createPdf(ExportSession template, boolean drawTemplate, ExportSession output, String fileName) {
		if (template == null || template.getUri() == null) return false;
		ParcelFileDescriptor descriptor = null;
		PdfRenderer renderer = null;
		try {
			descriptor = activity.getContentResolver().openFileDescriptor(template.getUri(), "r");
			renderer = new PdfRenderer(descriptor);
			for (int i = 0; i < renderer.getPageCount(); i++) {
				PdfRenderer.Page page = renderer.openPage(i);
				pageSizes.add(new float[] { page.getWidth(), page.getHeight() });
				Bitmap bitmap = null;
				if (drawTemplate) {
					bitmap = Bitmap.createBitmap((int) (page.getWidth() * SCALE), (int) (page.getHeight() * SCALE), Bitmap.Config.ARGB_8888);
					bitmap.eraseColor(Color.WHITE);
					page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
				}
				pages.add(bitmap);
				page.close();
			}
			this.file = new File(ExportManager.folder(activity), fileName.replaceAll("[\\\\/:*?\"<>|\\n]", "_") + ".pdf");
			// The Uri is known before the file is written by close.
			output.setUri(ExportManager.uriFor(activity, file));
			return pageSizes.size() > 0;
		}
		catch (IOException | RuntimeException ex) {
			ErrorHandler.logException(ex, activity);
			return false;
		}
		finally {
			if (renderer != null) renderer.close();
			closeQuietly(descriptor);
		}
	}

	public int getPageCount() {
		return pageSizes.size();
	}

	/** Width and height of the page in points. */
	public float[] getPageSize(int page) {
		return pageSizes.get(page);
	}

	/** Names a position, for writeHeader. */
	public void setField(String name, Position position) {
		fields.put(name, position);
	}

	/** Writes the year into the named field; a name that was not set is skipped. */
	public void writeHeader(String fieldName, int year, float size) {
		Position position = fields.get(fieldName);
		if (position != null) {
			writeRow(position, String.valueOf(year), size);
		}
	}

	/** Writes the text at the position, size in points. */
	public void writeRow(Position position, String text, float size) {
		if (position != null && text != null && position.page < pageSizes.size()) {
			texts.add(new Text(position, text, size));
		}
	}

	/** Writes the PDF, when createPdf succeeded. */
	public void close() {
		if (file == null) return;
		PdfDocument document = new PdfDocument();
		OutputStream out = null;
		try {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLACK);
			for (int i = 0; i < pageSizes.size(); i++) {
				float[] size = pageSizes.get(i);
				PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder((int) size[0], (int) size[1], i + 1).create());
				Canvas canvas = page.getCanvas();
				if (pages.get(i) != null) {
					canvas.drawBitmap(pages.get(i), null, new RectF(0, 0, size[0], size[1]), null);
				}
				for (Text text : texts) {
					if (text.position.page == i) {
						paint.setTextSize(text.size);
						canvas.drawText(text.text, text.position.x, text.position.y, paint);
					}
				}
				document.finishPage(page);
			}
			File folder = file.getParentFile();
			if (folder != null && !folder.isDirectory()) folder.mkdirs();
			out = new FileOutputStream(file);
			document.writeTo(out);
		}
		catch (IOException | RuntimeException ex) {
			ErrorHandler.logException(ex, activity);
		}
		finally {
			document.close();
			closeQuietly(out);
			for (Bitmap bitmap : pages) {
				if (bitmap != null) bitmap.recycle();
			}
			pages.clear();
			file = null;
		}
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		}
		catch (IOException ex) {
			ErrorHandler.logException(ex);
		}
	}
}
