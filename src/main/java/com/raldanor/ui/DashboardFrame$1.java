package com.raldanor.ui;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import app.gui.SettingsTableModel;

/**
 * Settings table that gives boolean rows in column 1 the checkbox editor instead of the default
 * text editor.
 */
final class DashboardFrame$1 extends JTable {
   private final DashboardFrame frame;


   DashboardFrame$1(DashboardFrame dashboardFrame, SettingsTableModel model) {
      super(model);
      this.frame = dashboardFrame;
   }

   @Override
   public TableCellEditor getCellEditor(int viewRow, int column) {
      // Rows may be sorted or filtered, so the view row is mapped to the model before asking the
      // model about it.
      int modelRow = convertRowIndexToModel(viewRow);
      return column == 1 && this.frame.settingsModel.isBooleanRow(modelRow) ? getDefaultEditor(Boolean.class)
              : super.getCellEditor(viewRow, column);
   }
}
