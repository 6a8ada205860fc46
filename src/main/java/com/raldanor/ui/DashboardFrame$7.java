package com.raldanor.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import app.Cleanup;

final class DashboardFrame$7 extends WindowAdapter {
   private DashboardFrame frame;


   DashboardFrame$7(DashboardFrame dashboardFrame) {
      this.frame = dashboardFrame;
   }

   @Override
   public void windowClosing(WindowEvent windowEvent) {
      // Timers stop and settings are saved before the script, store and cache are shut down. The
      // process exits last.
      this.frame.stopTimers();
      this.frame.saveSettings();
      this.frame.stopScript();
      this.frame.store.close();
      if (this.frame.runningScript != null) {
         this.frame.runningScript.close();
      }
      this.frame.cache.flush(this.frame.homeDir);
      Cleanup.releaseAll();
      this.frame.executor.shutdownNow();
      this.frame.dispose();
      // Ends the JVM even if worker threads are still running.
      System.exit(0);
   }
}
