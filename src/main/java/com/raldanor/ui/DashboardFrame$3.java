package com.raldanor.ui;

import com.raldanor.core.ServerProfile;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import app.ManifestEntry;
import app.ScriptLoadException;

/**
 * Fetches the script catalog off the event thread. done() then adds the entries matching the
 * profile to the script list.
 */
final class DashboardFrame$3 extends SwingWorker<List<ManifestEntry>, Void> {
   private String scriptId;
   private long generation;
   private ServerProfile profile;
   private DashboardFrame frame;


   DashboardFrame$3(DashboardFrame dashboardFrame, String scriptId, long l, ServerProfile serverProfile) {
      this.frame = dashboardFrame;
      this.scriptId = scriptId;
      this.generation = l;
      this.profile = serverProfile;
   }

   @Override
   protected List<ManifestEntry> doInBackground() throws ScriptLoadException {
      return this.frame.downloader.fetchCatalog(this.frame.homeDir, this.scriptId);
   }

   @Override
   protected void done() {
      // Ignore results that belong to an earlier request or another script
      if (this.generation != this.frame.generation || this.frame.runningScript == null
              || !this.scriptId.equals(this.frame.runningScript.manifest().id())) {
         return;
      }
      // Only the first matching entry for each manifest id is added. Later duplicates are dropped.
      try {
         Set<String> seen = new HashSet<>();
         get().stream().filter(entry -> DashboardFrame.matchesProfile(entry, this.profile))
                 .filter(entry -> seen.add(entry.manifest().id()))
                 .forEach(this.frame.scriptModel::addElement);
      } catch (InterruptedException e) {
         // Restore the interrupt flag. The list stays as it was.
         Thread.currentThread().interrupt();
      } catch (ExecutionException e) {
         // A null cause gets a generic message, so the console never prints null.
         Throwable cause = e.getCause();
         this.frame.console.print("Scripts", cause == null ? "Script catalog failed" : cause.getMessage());
      }
      // Skipped only on the stale-result return above.
      this.frame.refreshControls();
   }
}
