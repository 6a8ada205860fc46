package com.raldanor.ui;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import app.LoadedScript;
import app.ManifestEntry;
import app.RunningScript;
import app.ScriptLoadException;

/**
 * Downloads and loads the chosen script in the background. It starts the script on the event
 * thread only if the run it was made for is still current.
 */
final class DashboardFrame$5 extends SwingWorker<LoadedScript, Void> {
   private ManifestEntry entry;
   private RunningScript running;
   private Map settings;
   private DashboardFrame frame;


   DashboardFrame$5(DashboardFrame dashboardFrame, ManifestEntry manifestEntry, RunningScript runningScript,
                    Map map) {
      this.frame = dashboardFrame;
      this.entry = manifestEntry;
      this.running = runningScript;
      this.settings = map;
   }

   @Override
   protected LoadedScript doInBackground() throws ScriptLoadException {
      return this.frame.downloader.fetch(this.frame.homeDir, this.entry, this.running.manifest().id());
   }

   @Override
   protected void done() {
      try {
         LoadedScript loadedScript = (LoadedScript) get();
         // The script was replaced while downloading
         if (this.frame.runningScript != this.running) {
            // The new runtime belongs to no running script, so it is closed here.
            loadedScript.runtime().close();
            return;
         }
         this.frame.startScript(loadedScript.script(), this.running, this.settings, loadedScript.runtime());
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      } catch (ExecutionException e) {
         Throwable throwable = e.getCause();
         // Type 0 is JOptionPane.ERROR_MESSAGE. A null cause gets a generic message.
         JOptionPane.showMessageDialog(this.frame, throwable == null ? "Script download failed." : throwable.getMessage(),
                 "Script download", 0);
      } finally {
         // Runs on every path, including the superseded one and failures.
         this.frame.refreshControls();
      }
   }
}
