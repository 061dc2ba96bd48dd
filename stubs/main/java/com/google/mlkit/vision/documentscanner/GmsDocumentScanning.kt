package com.google.mlkit.vision.documentscanner
// Stands in for the ML Kit document scanner (a device): the user picks up to pageLimit images (the gallery import), returned as the pages.

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GmsDocumentScanning {
    @JvmStatic fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner(options)
}

class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        context = activity.applicationContext
        lastOptions = options
        val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.pageLimit > 1)
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, pick, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT).intentSender)
    }

    // Kept for GmsDocumentScanningResult, whose factory gets only the result intent.
    internal companion object {
        var context: Context? = null
        var lastOptions: GmsDocumentScannerOptions? = null
    }
}
