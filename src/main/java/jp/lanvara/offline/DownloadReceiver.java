/*
 * Receives DownloadManager completion broadcasts and runs DataPacks.complete on a background
 * thread; goAsync keeps the broadcast alive until verification and the move finish, and broadcasts
 * without an id are ignored.
 */
package jp.lanvara.offline;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id < 0) return;
        BroadcastReceiver.PendingResult result = goAsync();
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try { DataPacks.complete(app, id); }
            finally { result.finish(); }
        }, "pack-verify").start();
    }
}
