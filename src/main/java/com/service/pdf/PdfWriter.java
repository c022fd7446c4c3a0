package com.service.pdf;

import android.app.Activity;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * The PDF work is OpenPDF's.
 */
public class PdfWriter {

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
	private final List<float[]> pageSizes = new ArrayList<float[]>();
	private final List<Text> texts = new ArrayList<Text>();
	private final Map<String, Position> fields = new HashMap<String, Position>();
	private PdfReader form;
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
		InputStream in = null;
		try {
			in = activity.getContentResolver().openInputStream(template.getUri());
			PdfReader reader = new PdfReader(in);
			for (int i = 1; i <= reader.getNumberOfPages(); i++) {
				Rectangle size = reader.getPageSizeWithRotation(i);
				pageSizes.add(new float[] { size.getWidth(), size.getHeight() });
			}
			form = drawTemplate ? reader : null;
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
			closeQuietly(in);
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
		Document document = new Document();
		OutputStream out = null;
		try {
			File folder = file.getParentFile();
			if (folder != null && !folder.isDirectory()) folder.mkdirs();
			out = new FileOutputStream(file);
			com.lowagie.text.pdf.PdfWriter pdf = com.lowagie.text.pdf.PdfWriter.getInstance(document, out);
			BaseFont font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
			for (int i = 0; i < pageSizes.size(); i++) {
				float[] size = pageSizes.get(i);
				document.setPageSize(new Rectangle(size[0], size[1]));
				if (i == 0) document.open();
				else document.newPage();
				pdf.setPageEmpty(false);
				PdfContentByte canvas = pdf.getDirectContent();
				if (form != null) {
					canvas.addTemplate(pdf.getImportedPage(form, i + 1), 0, 0);
				}
				for (Text text : texts) {
					if (text.position.page == i) {
						canvas.beginText();
						canvas.setFontAndSize(font, text.size);
						canvas.setTextMatrix(text.position.x, size[1] - text.position.y);
						canvas.showText(text.text);
						canvas.endText();
					}
				}
			}
			document.close();
		}
		catch (IOException | RuntimeException ex) {
			ErrorHandler.logException(ex, activity);
		}
		finally {
			closeQuietly(out);
			if (form != null) form.close();
			form = null;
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
