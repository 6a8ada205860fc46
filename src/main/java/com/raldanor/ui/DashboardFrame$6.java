package com.raldanor.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Redoes the frame's layout each time the observed component changes size.
 */
final class DashboardFrame$6 extends ComponentAdapter {
   private DashboardFrame frame;


   DashboardFrame$6(DashboardFrame dashboardFrame) {
      this.frame = dashboardFrame;
   }

   @Override
   public void componentResized(ComponentEvent componentEvent) {
      this.frame.relayout();
   }
}
