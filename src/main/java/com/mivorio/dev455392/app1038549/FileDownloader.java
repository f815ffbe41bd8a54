/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast that also carries the request's own extras. onHandleIntent reads the
 * request, records the active URL and timestamp in shared volatile fields, and calls downloadFile,
 * which resolves the target file, holds a Wi-Fi lock and hands the fetch to FileFetcher with a
 * DownloadProgressListener. Cancel intents are matched in onStartCommand on the main thread, which
 * raises both cancel flags while the worker is still fetching.
 */
package com.mivorio.dev455392.app1038549;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Cancel flag for the active request, written by onStartCommand and onDestroy on the main
     * thread and read by the worker after the fetch returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * TIMESTAMP extra of the active request, 0 when absent; a cancel carrying an older timestamp
     * leaves the active download alone.
     */
    private volatile long timestamp;
    private volatile String sourceUrl;
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the most recent request, replaced for each download; the cancel paths set its
     * flag so that onProgress returns true.
     */
    DownloadProgressListener progressListener;

    /**
     * Callback handed to FileFetcher: it is given the total size, derives a buffer size from it,
     * and turns each progress call into a PROGRESS broadcast until cancelled.
     */
    final class DownloadProgressListener implements FileFetcher.DownloadCallback {
        private String url;
        private long totalBytes;
        /**
         * Set from outside by onStartCommand and onDestroy; once true, no further progress is
         * broadcast.
         */
        volatile boolean cancelled;
        /**
         * Copy of the request intent made in downloadFile, whose extras are echoed on every
         * PROGRESS broadcast.
         */
        private Intent originalIntent;

        DownloadProgressListener(String url, Intent originalIntent) {
            this.url = url;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }

        @Override // About 5% of the total size, but at least 2 MB
        public final int getBufferSize() {
            // For 100,000,000 bytes this gives 5,000,000; for 10,000,000 bytes the 5% is 500,000,
            // so the 2,097,152 floor wins. Before setTotalBytes is called totalBytes is 0, which
            // also yields the floor.
            return Math.max((int)(this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytesReceived) {
            // Broadcasting stops once cancelled, and the return value hands the same flag back to
            // FileFetcher.
            if (! cancelled) {
                broadcastProgress(url, bytesReceived, this.totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file written or found. It returns null when the URL or path is null, or after an
     * IOException that has already been broadcast as ERROR.
     */
    private File downloadFile(String sourceUrl, String targetPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        if (sourceUrl != null && targetPath != null) {
            File targetFile = new File(targetPath);
            if (targetFile.isDirectory()) {
                // For example, a URL ending in /files/report.pdf with target directory
                // /sdcard/Download resolves to /sdcard/Download/report.pdf.
                String filename = URLUtil.guessFileName(sourceUrl, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                targetFile = new File(targetFile, filename);
            }

            // If the target file already exists (and we're not supposed to overwrite),
            // return it as is
            if (! overwrite && targetFile.exists()) {
                // No DOWNLOADING or PROGRESS broadcast is sent on this path, but onHandleIntent
                // still reports DOWNLOADED for the existing file.
                return targetFile;
            }

            // Hold a wifi lock (if possible) while downloading
            WifiManager.WifiLock wifiLock =
                    ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                            .createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Because the lock is not reference counted, the single release in finally
                    // frees it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                        // Not much we can do - just continue and hope for best
                    }
                }
                // Bulk of download is done here
                String downloadPath = targetFile.getAbsolutePath();
                broadcastDownloading(sourceUrl, downloadPath, originalIntent);
                // A fresh listener per request is stored in the field so the cancel paths on the
                // main thread can reach it.
                progressListener = new DownloadProgressListener(sourceUrl, new Intent(originalIntent));
                FileFetcher.download(
                        sourceUrl, targetFile, acceptHeader, unacceptableMimeTypes, progressListener
                );
                return targetFile;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                broadcastError(sourceUrl, ioException.getMessage(), originalIntent);
            } finally {
                // Runs after success and after an IOException alike; isHeld covers the case where
                // acquire threw.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        // Had an error occur, or the method was called with incorrect parameters
        return null;
    }

    /**
     * Sent just before the fetch with the resolved absolute path, which differs from the requested
     * TO_PATH when that path was a directory.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastData = new Intent();
        broadcastData.setAction("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.DOWNLOADING");
        broadcastData.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            // Caller extras go in first so that FROM_URI and TO_PATH below overwrite any
            // same-named keys from the request.
            broadcastData.putExtras(originalIntent.getExtras());
        }
        broadcastData.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI", fromUri);
        broadcastData.putExtra("com.mivorio.dev455392.app1038549.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastData);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastData = new Intent();
        broadcastData.setAction("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.DOWNLOADED");
        broadcastData.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            broadcastData.putExtras(originalIntent.getExtras());
        }
        broadcastData.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI", fromUri);
        broadcastData.putExtra("com.mivorio.dev455392.app1038549.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastData);
    }

    /**
     * Called on the worker thread from onProgress for each progress step, and carries both counts
     * so receivers can compute a fraction.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
                                   Intent originalIntent) {
        Intent broadcastData = new Intent();
        broadcastData.setAction("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.PROGRESS");
        broadcastData.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            broadcastData.putExtras(originalIntent.getExtras());
        }
        broadcastData.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI", fromUri);
        broadcastData.putExtra("com.mivorio.dev455392.app1038549.extra.PROGRESS_BYTES", progressBytes);
        broadcastData.putExtra("com.mivorio.dev455392.app1038549.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastData);
    }
    /**
     * Sent for IOExceptions in downloadFile and for requests missing FROM_URI or TO_PATH; in the
     * latter case FROM_URI may be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastData = new Intent();
        broadcastData.setAction("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.ERROR");
        broadcastData.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            broadcastData.putExtras(originalIntent.getExtras());
        }
        broadcastData.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI", fromUri);
        broadcastData.putExtra("com.mivorio.dev455392.app1038549.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastData);
    }
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastData = new Intent();
        broadcastData.setAction("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.CANCELLED");
        broadcastData.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            broadcastData.putExtras(originalIntent.getExtras());
        }
        broadcastData.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastData);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets an in-flight fetch see the cancellation through onProgress while
        // the service is torn down.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it only passes through the queue so
        // that the service stops once the queue is empty.
        if ("com.mivorio.dev455392.app1038549.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Clears any cancel left over from the previous request so it cannot affect this one.
        cancelled = false;
        sourceUrl = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI");
        // 0 when the caller sent no timestamp, which lets any cancel for this URL match.
        timestamp = intent.getLongExtra("com.mivorio.dev455392.app1038549.extra.TIMESTAMP", 0);
        String targetPath = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev455392.app1038549.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller asks otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app1038549.extra.OVERWRITE", true);
        if (sourceUrl == null || targetPath == null) {
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloadedFile = downloadFile(sourceUrl, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel flag is checked before the result, so a cancellation reports CANCELLED
            // even when a file was returned.
            if (cancelled) {
                broadcastCancelled(sourceUrl, intent);
            } else if (downloadedFile != null) {
                broadcastDownloaded(sourceUrl, downloadedFile.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, which is why cancel
     * matching happens here rather than in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null
                && (action = intent.getAction()) != null
                && action.equals("com.mivorio.dev455392.app1038549.FileDownloader.action.CANCEL")) {
            String cancelUrl = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI");
            long ts = intent.getLongExtra("com.mivorio.dev455392.app1038549.extra.TIMESTAMP", 0);
            // Example: with an active timestamp of 1000, a cancel at 900 gives false, and a cancel
            // at 1000 or 1200 gives true; a zero on either side always matches.
            boolean forThisDownload = ts == 0 || timestamp == 0 || ts >= timestamp;
            // A cancel request without a source url cancels the active download
            if (cancelUrl == null || (cancelUrl.length() > 0 && cancelUrl.equals(sourceUrl) && forThisDownload)) {
                // Reached for a null FROM_URI, or for a non-empty one that equals the active URL
                // and passes the timestamp check; an empty string never matches.
                cancelled = true;
                if (progressListener != null) {
                    progressListener.cancelled = true;
                }
            }
        }
        // Every intent goes to super, which queues it for onHandleIntent. The cancelled download
        // is reported there once the fetch has stopped, and the queued downloads still run.
        return super.onStartCommand(intent, flags, startId);
    }
}
