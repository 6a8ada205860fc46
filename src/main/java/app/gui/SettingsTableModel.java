/*
 * Table model for editable string settings, with column 0 holding the key and column 1 the value.
 * Every loaded value lives in an insertion-ordered map, while visibleKeys decides which keys
 * appear as rows and in what order. With an allow-list, rows are the allowed keys present in the
 * data, in allow-list order; without one, rows are all keys in data order. Edits write straight
 * into the map, and snapshot returns a copy of all values, hidden ones included.
 */
package app.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public final class SettingsTableModel extends AbstractTableModel {
    private final Map<String, String> values = new LinkedHashMap<>();
    private final List<String> visibleKeys = new ArrayList<>();
    private boolean filtered;

    public final void loadSettings(Map<String, String> data, List<String> allowedKeys) {
        values.clear();
        visibleKeys.clear();
        // A null allowedKeys means unfiltered. An empty list means filtered with no visible rows.
        filtered = allowedKeys != null;
        if (data != null) {
            // Null values are stored as empty strings, so getValue and getValueAt never return
            // null.
            data.forEach((key, value) -> values.put(key, value == null ? "" : value));
        }
        if (filtered) {
            for (var key : allowedKeys) {
                if (values.containsKey(key)) {
                    visibleKeys.add(key);
                }
            }
        } else {
            visibleKeys.addAll(values.keySet());
        }
        fireTableDataChanged();
    }

    public final Map<String, String> snapshot() {
        return new LinkedHashMap<>(values);
    }

    public final String getValue(String key) {
        return values.getOrDefault(key, "");
    }

    public final boolean hasKey(String key) {
        return values.containsKey(key);
    }

    /**
     * A key that is already visible fires a cell update. A new key gets a row only when
     * unfiltered. When filtered, the value is stored but no row appears.
     */
    public final void putValue(String key, String value) {
        values.put(key, value == null ? "" : value);
        var index = visibleKeys.indexOf(key);
        if (index >= 0) {
            fireTableCellUpdated(index, 1);
        } else if (!filtered) {
            visibleKeys.add(key);
            var row = visibleKeys.size() - 1;
            fireTableRowsInserted(row, row);
        }
    }

    public final boolean isBooleanRow(int row) {
        // Out-of-range rows return false rather than throwing. For a valid row, only a value of
        // true or false in any letter case counts as boolean.
        if (row < 0 || row >= visibleKeys.size()) {
            return false;
        }
        var value = values.get(visibleKeys.get(row));
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
    }

    @Override
    public final int getRowCount() {
        return visibleKeys.size();
    }

    @Override
    public final int getColumnCount() {
        return 2;
    }

    @Override
    public final String getColumnName(int column) {
        return column == 0 ? "Setting" : "Value";
    }

    @Override
    public final Class<?> getColumnClass(int column) {
        return String.class;
    }

    @Override
    public final Object getValueAt(int row, int column) {
        var key = visibleKeys.get(row);
        if (column == 0) {
            return key;
        }
        return values.getOrDefault(key, "");
    }

    @Override
    public final boolean isCellEditable(int row, int column) {
        return column == 1;
    }

    @Override
    public final void setValueAt(Object value, int row, int column) {
        if (column != 1) {
            return;
        }
        var key = visibleKeys.get(row);
        // Values from a checkbox editor arrive as Boolean and are stored as "true" or "false";
        // anything else is stored by toString.
        if (value instanceof Boolean bool) {
            values.put(key, Boolean.toString(bool));
        } else {
            values.put(key, value == null ? "" : value.toString());
        }
        fireTableCellUpdated(row, column);
    }
}
