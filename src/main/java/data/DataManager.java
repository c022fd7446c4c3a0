package data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener of loaded data and the builder of ORDER BY texts.
 */
public final class DataManager {
    private DataManager() {
    }

    /**
     * Told when the data of a screen has been loaded, or when the load was dropped.
     */
    public interface DataListener {
        void onDataReady();

        void onCancelled();
    }

    /**
     * Builds the ORDER BY list of a query on a table. Keys come out in the order they are added,
     * followed by the table's name key when resolve() is called; with no key at all the name key
     * alone is used.
     */
    public static class SortQueryBuilder {
        private final String table;
        private boolean ascending;
        private boolean nested = true;
        private final List<String> keys = new ArrayList<>();

        public SortQueryBuilder(String table, boolean ascending) {
            this.table = table;
            this.ascending = ascending;
        }

        private static String direction(boolean ascending) {
            return ascending ? " ASC" : " DESC";
        }

        private static String qualify(String tablePrefix, String column) {
            return tablePrefix == null ? column : tablePrefix + "." + column;
        }

        /**
         * The name key of the table's rows, or null for tables without one.
         */
        private String nameKey() {
            return "students".equals(table) ? "FullName COLLATE NOCASE" : null;
        }

        /** A key in the builder's direction. */
        public SortQueryBuilder addColumn(String column) {
            return addSort(null, column);
        }

        /** A key in the builder's direction; tablePrefix (may be null) qualifies the column. */
        public SortQueryBuilder addSort(String tablePrefix, String column) {
            keys.add(qualify(tablePrefix, column) + direction(ascending));
            return this;
        }

        /** A key in its own direction. */
        public SortQueryBuilder addOrderColumn(String tablePrefix, String column, boolean ascending) {
            keys.add(qualify(tablePrefix, column) + direction(ascending));
            return this;
        }

        /** A key in the builder's direction, placed before every key added so far. */
        public SortQueryBuilder addPrimarySort(String tablePrefix, String column) {
            keys.add(0, qualify(tablePrefix, column) + direction(ascending));
            return this;
        }

        /** The date columns Year, Month and Day followed by the suffix, in the builder's direction. */
        public SortQueryBuilder addDateColumn(String suffix) {
            addColumn("Year" + suffix);
            addColumn("Month" + suffix);
            return addColumn("Day" + suffix);
        }

        /** Sets the direction of the keys added afterwards and of the name key. */
        public void setDescending(boolean descending) {
            this.ascending = !descending;
        }

        /** Whether resolve() appends the name key after the added keys (true by default). */
        public void setNested(boolean nested) {
            this.nested = nested;
        }

        /**
         * Appends the table's name key (last name first when byLastName) after the added keys, so
         * rows that tie on them come in name order.
         */
        public SortQueryBuilder resolve(Context context, boolean byLastName) {
            String name = nameKey();
            if (nested && name != null) {
                if (byLastName) {
                    keys.add("LastName COLLATE NOCASE" + direction(ascending));
                }
                keys.add(name + direction(ascending));
            }
            return this;
        }

        @Override
        public String toString() {
            if (keys.isEmpty()) {
                String name = nameKey();
                return name == null ? "" : name + direction(ascending);
            }
            StringBuilder text = new StringBuilder();
            for (String key : keys) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(key);
            }
            return text.toString();
        }
    }
}
