/*
 * Builds a spreadsheet-like report in memory and renders it as HTML. A ReportDocument owns its
 * sections in the order they were added. Each ReportSection keeps its rows, cells and column
 * formats in TreeMaps keyed by index, so they may be created in any order and are still written
 * sorted. Styles are plain objects that turn into inline CSS only when the section is written:
 * CellStyle combines CellAlignment, Border, BorderSet and a background ColorValue. Sum cells and
 * merges are also worked out at write time, so they reflect every cell set before write is called.
 */
package report;

import android.text.TextUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A document of sections (sheets). Each section is a sparse grid of rows and cells with column
 * widths, row heights, merged ranges and cell styles. write renders the whole document as one HTML
 * page: each section is a heading (title, subtitle) above a table holding rows 0 to lastRow.
 */
public class ReportDocument {
    /**
     * Written in list order; addSection appends, so later sections appear below earlier ones.
     */
    public final List<ReportSection> sections = new ArrayList<ReportSection>();

    public ReportSection addSection() {
        return addSection(null);
    }

    public ReportSection addSection(String name) {
        ReportSection section = new ReportSection(this, name);
        sections.add(section);
        return section;
    }

    public ReportSection newSection() {
        return addSection();
    }

    /** The section of that name, added when the document has none yet. */
    public ReportSection getSection(String name) {
        for (ReportSection section : sections) {
            // Sections added without a name are never matched here, since a null section name
            // never equals the requested name.
            if (name.equals(section.name)) {
                return section;
            }
        }
        // A later call with the same name finds this section instead of adding another.
        return addSection(name);
    }

    public ReportSection section(String name) {
        return getSection(name);
    }

    public CellStyle createStyle() {
        return new CellStyle();
    }

    public CellStyle copyStyle(CellStyle style) {
        // Only references are copied. The copy shares the original's alignment, Border and
        // BorderSet objects, so setting copy.border.bold also changes the original. Assign new
        // objects to the copy to keep them apart.
        CellStyle copy = new CellStyle();
        copy.alignment = style.alignment;
        copy.border = style.border;
        copy.borders = style.borders;
        copy.background = style.background;
        return copy;
    }

    /** A border with nothing drawn yet: callers set top, bottom, visible, bold, width or color. */
    public Border createBorder() {
        return new Border();
    }

    public Border newBorder() {
        return createBorder();
    }

    /** Removes the table's grid lines from the cell. */
    public Border createNoBorder() {
        Border border = new Border();
        // css writes border:none first, so visible, top or bottom set later on the same border are
        // still drawn over it.
        border.none = true;
        return border;
    }

    public ColorValue color(String hex) {
        return new ColorValue(hex);
    }

    /** True when no cell of any section holds text or a number. */
    public boolean isEmpty() {
        for (ReportSection section : sections) {
            for (ReportSection.ReportRow row : section.rows.values()) {
                for (ReportSection.ReportCell cell : row.cells.values()) {
                    // A sum cell counts as content even when its range adds up to zero. Cells
                    // created only by cell, highlight or setStyle do not count.
                    if (cell.number != null || cell.sum != null || !TextUtils.isEmpty(cell.text)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void write(Writer out) throws IOException {
        // The stylesheet gives every cell a grey grid line and pre-wrap white space. Inline styles
        // from CellStyle come later in the cascade and override these per cell.
        out.write("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><style>"
                + "table{border-collapse:collapse;margin-bottom:2em}"
                + "td{border:1px solid #ccc;padding:2px 4px;vertical-align:top;white-space:pre-wrap}</style></head><body>\n");
        for (ReportSection section : sections) {
            section.write(out);
        }
        out.write("</body></html>\n");
    }

    /** A colour given as "RRGGBB" or "#RRGGBB". */
    public static class ColorValue {
        public final String hex;

        public ColorValue(String hex) {
            // Strips a single leading '#', so "#D9D9D9" and "D9D9D9" both store "D9D9D9", and
            // toString gives "#D9D9D9".
            this.hex = hex.startsWith("#") ? hex.substring(1) : hex;
        }

        @Override
        public String toString() {
            return "#" + hex;
        }
    }

    /**
     * The lines drawn around a cell: top, bottom, or all sides when visible, width pixels wide in
     * color (black by default); bold sets the cell's text in bold.
     */
    public static class Border {
        /**
         * Read only by BorderSide, where medium means 2 pixels and thin 1.
         */
        public enum BorderWeight { thin, medium }

        public boolean top, bottom, visible, bold, none;
        public int width = 1;
        public ColorValue color;

        String css() {
            // With width 2 and no color, line is "2px solid #000;".
            String line = width + "px solid " + (color == null ? "#000" : color.toString()) + ";";
            // Declarations follow in this order and later ones win in CSS. So none is overridden
            // by visible, and top or bottom can restyle one side of a visible border.
            StringBuilder css = new StringBuilder(none ? "border:none;" : "");
            if (visible) css.append("border:").append(line);
            if (top) css.append("border-top:").append(line);
            if (bottom) css.append("border-bottom:").append(line);
            if (bold) css.append("font-weight:bold;");
            return css.toString();
        }
    }

    /** One side of a BorderSet; a null lineStyle or width leaves the side as the table draws it. */
    public static class BorderSide {
        public enum LineStyle { none, solid }

        public LineStyle lineStyle;
        public Border.BorderWeight width;

        String css(String side) {
            // none wins over width; a side set to solid but with no width emits nothing.
            if (lineStyle == LineStyle.none) return "border-" + side + ":none;";
            if (width == null) return "";
            return "border-" + side + ":" + (width == Border.BorderWeight.medium ? 2 : 1) + "px solid #000;";
        }
    }

    public static class BorderSet {
        public BorderSide top = new BorderSide(), left = new BorderSide(),
                bottom = new BorderSide(), right = new BorderSide();

        String css() {
            // CellStyle emits this after Border's css, so a side set here overrides what the
            // Border drew on that side.
            return top.css("top") + left.css("left") + bottom.css("bottom") + right.css("right");
        }
    }

    /**
     * Horizontal placement from type (or horizontal, when type is Automatic); the two-argument
     * form also centres the text vertically when its type is Center. Flag 1 wraps long text,
     * indent moves the text right by that many character widths.
     */
    public static class CellAlignment {
        public enum AlignmentType { Left, Right, Center, Automatic }
        public enum HorizontalAlignment { Left, Center, Right }

        public AlignmentType type = AlignmentType.Automatic;
        public HorizontalAlignment horizontal;
        public AlignmentType vertical;
        public int flags;
        public int indent;

        public CellAlignment() {
        }

        public CellAlignment(AlignmentType type) {
            this.type = type;
        }

        public CellAlignment(HorizontalAlignment horizontal, AlignmentType vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
        }

        String css() {
            StringBuilder css = new StringBuilder();
            // type wins unless it is Automatic, so Automatic itself is never emitted. Enum names
            // lowercase to CSS values, e.g. Center gives text-align:center. Automatic with no
            // horizontal adds nothing.
            Enum<?> align = type != AlignmentType.Automatic ? type : horizontal;
            if (align != null) css.append("text-align:").append(align.name().toLowerCase(Locale.ROOT)).append(';');
            if (vertical == AlignmentType.Center) css.append("vertical-align:middle;");
            // Without flag 1 the cell gets white-space:pre, which overrides the page's pre-wrap:
            // line breaks stay but long text runs on.
            if ((flags & 1) == 0) css.append("white-space:pre;");
            // ch units match the character widths used for column widths.
            if (indent > 0) css.append("padding-left:").append(indent).append("ch;");
            return css.toString();
        }
    }

    public static class CellStyle {
        public CellAlignment alignment;
        public Border border;
        /**
         * Starts with all four sides unset, which emits no CSS; copyStyle hands this same object
         * to the copy.
         */
        public BorderSet borders = new BorderSet();
        public ColorValue background;

        String css() {
            // Order matters: alignment, then Border, then BorderSet, then background, each
            // overriding earlier declarations of the same property.
            return (alignment == null ? "" : alignment.css()) + (border == null ? "" : border.css())
                    + (borders == null ? "" : borders.css())
                    + (background == null ? "" : "background:" + background + ";");
        }
    }

    /**
     * One sheet. Row 0 stands for the title and subtitle, which are written above the table;
     * newRow appends at nextRow, while the methods taking an index get or create that row.
     */
    public static class ReportSection {
        /**
         * Both fields hold the same owning document.
         */
        public final ReportDocument document, styles;
        public final String name;
        public String title;
        /** The subtitle. */
        public String label;
        /**
         * Starts at 1, so newRow never hands out row 0.
         */
        public int nextRow = 1;
        /** The highest row index in use. */
        public int lastRow;
        /**
         * Sparse and sorted: write iterates rows in index order, and missing rows and columns fall
         * back to defaults.
         */
        final TreeMap<Integer, ReportRow> rows = new TreeMap<Integer, ReportRow>();
        final TreeMap<Integer, Column> columns = new TreeMap<Integer, Column>();
        /**
         * Each entry is {left column, top row, right column, bottom row}, already normalised by
         * mergeCells.
         */
        final List<int[]> merges = new ArrayList<int[]>();

        ReportSection(ReportDocument document, String name) {
            this.document = this.styles = document;
            this.name = name;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setSubtitle(String subtitle) {
            this.label = subtitle;
        }

        /** Appends an empty row of that height. */
        public void addSpacer(float height) {
            // Goes through newRow, so the spacer takes the row at nextRow and moves nextRow on.
            newRow().setHeight(height);
        }

        public void setHeaderHeight(float height) {
            // Appends a spacer row; it does not change the height of a header row already written.
            addSpacer(height);
        }

        public CellStyle createStyle() {
            return new CellStyle();
        }

        public CellStyle newStyle() {
            return createStyle();
        }

        public CellStyle newEmptyStyle() {
            return createStyle();
        }

        public CellStyle newCellStyle() {
            return createStyle();
        }

        public CellStyle createCellStyle() {
            return createStyle();
        }

        /** Bold on grey, framed: the head of a table. */
        public CellStyle createHeaderStyle() {
            CellStyle style = createStyle();
            // Each call creates a fresh Border, so changing one header style's border leaves other
            // header styles alone.
            style.border = document.createBorder();
            // visible draws all four sides one pixel wide in black, and bold sets the text in
            // bold.
            style.border.visible = style.border.bold = true;
            style.background = color("#D9D9D9");
            return style;
        }

        public CellStyle createTitleStyle() {
            CellStyle style = createStyle();
            style.border = document.createBorder();
            // Only bold is set, so this border draws no lines and just bolds the text.
            style.border.bold = true;
            return style;
        }

        /** Bold on light grey: a group line inside a table. */
        public CellStyle createGroupStyle() {
            // Built on the title style, so it keeps bold text without lines and adds its own fill.
            CellStyle style = createTitleStyle();
            style.background = color("#EFEFEF");
            return style;
        }

        public CellStyle copyStyle(CellStyle style) {
            return document.copyStyle(style);
        }

        public ColorValue color(String hex) {
            return document.color(hex);
        }

        public ColorValue colorOf(String hex) {
            return color(hex);
        }

        public BorderSet newBorders() {
            return new BorderSet();
        }

        public ReportRow getRow(int index) {
            ReportRow row = rows.get(index);
            // lastRow only grows, and only when a row is created. A row with a negative index is
            // stored but never written, since write starts at row 0.
            if (row == null) {
                rows.put(index, row = new ReportRow(index));
                lastRow = Math.max(lastRow, index);
            }
            return row;
        }

        public ReportRow row(int index) {
            return getRow(index);
        }

        public ReportRow newRow(int index) {
            // Unlike newRow(), this does not move nextRow.
            return getRow(index);
        }

        public ReportRow rowAt(int index) {
            return getRow(index);
        }

        public ReportRow getRowAt(int index) {
            return getRow(index);
        }

        public ReportRow newRow() {
            // Takes the row at nextRow even if getRow already created it, and then its cells are
            // reused. E.g. after getRow(3) with nextRow at 3, newRow returns that same row and
            // nextRow becomes 4.
            return getRow(nextRow++);
        }

        public ReportRow addRow() {
            return newRow();
        }

        /** The format of a whole column. */
        public Column cellAt(int column) {
            // Created on first access, so merely reading a column's format also widens the table
            // in write.
            Column format = columns.get(column);
            if (format == null) {
                columns.put(column, format = new Column());
            }
            return format;
        }

        /** Width in character widths. */
        public void setColumnWidth(int column, float width) {
            cellAt(column).width = width;
        }

        public void setWidth(int column, float width) {
            setColumnWidth(column, width);
        }

        /** Joins the cells from (column1, row1) to (column2, row2); the first cell's text fills them. */
        public void mergeCells(int column1, int row1, int column2, int row2) {
            // Corners are normalised, e.g. (3, 4, 1, 2) is stored as {1, 2, 3, 4}: columns 1 to 3,
            // rows 2 to 4.
            merges.add(new int[] {Math.min(column1, column2), Math.min(row1, row2),
                    Math.max(column1, column2), Math.max(row1, row2)});
        }

        public void merge(int column1, int row1, int column2, int row2) {
            mergeCells(column1, row1, column2, row2);
        }

        /** The sum of the numbers in column from row first to row last. */
        double sum(int column, int first, int last) {
            double sum = 0;
            // Inclusive at both ends; TreeMap.subMap throws IllegalArgumentException when first is
            // greater than last. Text cells and missing rows add nothing, e.g. rows 1 to 3 holding
            // 2, "n/a" and 3.5 give 5.5.
            for (ReportRow row : rows.subMap(first, true, last, true).values()) {
                ReportCell cell = row.cells.get(column);
                if (cell != null && cell.number != null) sum += cell.number;
            }
            return sum;
        }

        void write(Writer out) throws IOException {
            // The name and texts are HTML-encoded; a null name leaves out the id.
            out.write("<div class=\"section\"" + (name == null ? "" : " id=\"" + TextUtils.htmlEncode(name) + "\"") + ">\n");
            if (title != null) out.write("<h2>" + TextUtils.htmlEncode(title) + "</h2>\n");
            if (label != null) out.write("<h3>" + TextUtils.htmlEncode(label) + "</h3>\n");
            // The table is as wide as the largest of these: the last column format, the last cell
            // in any row, any row span and, below, any merge's right edge.
            int columnCount = columns.isEmpty() ? 0 : columns.lastKey() + 1;
            for (ReportRow row : rows.values()) {
                if (!row.cells.isEmpty()) columnCount = Math.max(columnCount, row.cells.lastKey() + 1);
                columnCount = Math.max(columnCount, row.span);
            }
            Map<Long, int[]> spans = new TreeMap<Long, int[]>();
            Set<Long> covered = new HashSet<Long>();
            for (int[] m : merges) {
                // Merges starting at a negative index or covering a single cell are ignored.
                if (m[0] < 0 || m[1] < 0 || (m[0] == m[2] && m[1] == m[3])) continue;
                columnCount = Math.max(columnCount, m[2] + 1);
                // The span {columns, rows} is keyed by the top-left cell. A later merge with the
                // same top-left replaces the earlier span, while its covered cells join the set.
                spans.put(key(m[1], m[0]), new int[] {m[2] - m[0] + 1, m[3] - m[1] + 1});
                for (int r = m[1]; r <= m[3]; r++) {
                    for (int c = m[0]; c <= m[2]; c++) {
                        // Every other cell of the range gets no td. E.g. columns 1 to 2 and rows 3
                        // to 4 give the cell at row 3, column 1 colspan 2 and rowspan 2, and skip
                        // three cells.
                        if (r != m[1] || c != m[0]) covered.add(key(r, c));
                    }
                }
            }
            out.write("<table><colgroup>");
            for (int c = 0; c < columnCount; c++) {
                Column column = columns.get(c);
                // A width of 0 or less leaves the column to the browser.
                out.write(column == null || column.width <= 0 ? "<col>" : "<col style=\"width:" + column.width + "ch\">");
            }
            out.write("</colgroup>\n");
            // Every index from 0 to lastRow is written, and a missing row becomes a row of empty
            // cells, so the rows below keep their positions.
            for (int r = 0; r <= lastRow; r++) {
                ReportRow row = rows.get(r);
                out.write(row == null || row.height <= 0 ? "<tr>" : "<tr style=\"height:" + row.height + "pt\">");
                // -1 when the row has no cells, so the span stretch below never applies.
                int lastCell = row == null || row.cells.isEmpty() ? -1 : row.cells.lastKey();
                for (int c = 0; c < columnCount; c++) {
                    if (covered.contains(key(r, c))) continue;
                    ReportCell cell = row == null ? null : row.cells.get(c);
                    int[] span = spans.get(key(r, c));
                    // Only the last cell stretches, and only where no merge starts. E.g. cells at
                    // 0 and 1 with span 4 give cell 1 colspan 3 and cover columns 2 and 3 of this
                    // row.
                    if (span == null && c == lastCell && row.span > c + 1) {
                        span = new int[] {row.span - c, 1};
                        for (int s = c + 1; s < row.span; s++) covered.add(key(r, s));
                    }
                    out.write("<td");
                    if (span != null && span[0] > 1) out.write(" colspan=\"" + span[0] + "\"");
                    if (span != null && span[1] > 1) out.write(" rowspan=\"" + span[1] + "\"");
                    Column column = columns.get(c);
                    String css = (cell == null || cell.style == null ? "" : cell.style.css())
                            + (column == null || column.fontSize <= 0 ? "" : "font-size:" + column.fontSize + "pt;")
                            + (cell != null && cell.highlighted ? "background:#FFF2CC;" : "");
                    if (css.length() > 0) out.write(" style=\"" + css + "\"");
                    out.write(">" + (cell == null ? "" : cell.html(this)) + "</td>");
                }
                out.write("</tr>\n");
            }
            out.write("</table></div>\n");
        }

        private static long key(int row, int column) {
            // The row sits in the high 32 bits and the column in the low ones, e.g. key(2, 3) is
            // 2·2^32 + 3. Columns must not be negative, because a negative one would sign-extend
            // over the row bits.
            return ((long) row << 32) | column;
        }

        /** Width (character widths) and font size (points) of a column; 0 leaves the default. */
        public static class Column {
            public float width;
            public float fontSize;

            public Column setFontSize(float size) {
                fontSize = size;
                return this;
            }
        }

        /** A cell holds text, a number or the sum of a column range. */
        public static class ReportCell {
            public final int column;
            public String text;
            public Double number;
            /**
             * {column, firstRow, lastRow}; when set, html shows the sum instead of the number or
             * text.
             */
            int[] sum;
            public CellStyle style;
            public boolean highlighted;

            ReportCell(int column) {
                this.column = column;
            }

            public ReportCell setStyle(CellStyle style) {
                this.style = style;
                return this;
            }

            String html(ReportSection section) {
                // Computed when the section is written, so numbers set after setSum still count.
                Double value = sum != null ? Double.valueOf(section.sum(sum[0], sum[1], sum[2])) : number;
                if (value != null) {
                    // Whole values print without a decimal point: 3.0 gives "3", and 2.5 gives
                    // "2.5".
                    return value == Math.rint(value) ? String.valueOf(value.longValue()) : String.valueOf(value);
                }
                // Text is encoded before newlines become <br>, so the inserted tags are not
                // escaped.
                return text == null ? "" : TextUtils.htmlEncode(text).replace("\n", "<br>");
            }
        }

        public static class ReportRow {
            public final int index;
            public float height;
            /** Number of columns the row fills; its last cell stretches up to there. */
            public int span;
            /**
             * Sorted by column, so lastKey gives the row's last cell.
             */
            final TreeMap<Integer, ReportCell> cells = new TreeMap<Integer, ReportCell>();

            ReportRow(int index) {
                this.index = index;
            }

            /** Height in points. */
            public void setHeight(float height) {
                this.height = height;
            }

            public void setSpan(int columns) {
                span = columns;
            }

            public ReportCell cell(int column) {
                ReportCell cell = cells.get(column);
                if (cell == null) {
                    cells.put(column, cell = new ReportCell(column));
                }
                return cell;
            }

            public ReportCell emptyCell(int column) {
                return cell(column);
            }

            public ReportCell setCell(int column, String text) {
                // Clears number, so the cell holds text or a number but not both; a sum set
                // earlier still wins when written.
                ReportCell cell = cell(column);
                cell.text = text;
                cell.number = null;
                return cell;
            }

            public ReportCell setText(int column, String text) {
                return setCell(column, text);
            }

            public ReportCell text(int column, String text) {
                return setCell(column, text);
            }

            public ReportCell putText(int column, String text) {
                return setCell(column, text);
            }

            public ReportCell addCell(int column, String text) {
                return setCell(column, text);
            }

            public ReportCell setValue(int column, String text) {
                return setCell(column, text);
            }

            public ReportCell setNumber(int column, double value) {
                ReportCell cell = cell(column);
                // Clears text; the int overloads below widen their value to double.
                cell.number = value;
                cell.text = null;
                return cell;
            }

            public ReportCell setIntCell(int column, int value) {
                return setNumber(column, value);
            }

            public ReportCell cell(int column, int value) {
                return setNumber(column, value);
            }

            /** A cell showing the sum of column from row firstRow to row lastRow. */
            public ReportCell setSum(int column, int firstRow, int lastRow) {
                ReportCell cell = cell(column);
                // Always sums the cell's own column; setCell and setNumber do not clear this.
                cell.sum = new int[] {column, firstRow, lastRow};
                return cell;
            }

            /** Marks count cells from column on. */
            public void highlight(int column, int count) {
                for (int c = column; c < column + count; c++) {
                    // Creates missing cells, so a highlighted row gets cells, shaded and possibly
                    // empty, up to column + count - 1.
                    cell(c).highlighted = true;
                }
            }
        }
    }
}
