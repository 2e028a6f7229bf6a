/*
 * Handles status broadcasts from a PackageInstaller session: it opens the system confirmation
 * screen when the user must approve, stays silent on success, and otherwise shows a translated
 * toast that includes the installer's message if there is one.
 */
package pt.allelio.receitas

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val ui = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // NEW_TASK is required to start an activity from a receiver context.
                ctx.startActivity(ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> { }
            else -> toast(ctx, tr("A atualização não foi instalada", "The update was not installed") +
                (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.let { " ($it)" } ?: ""))
        }
    }
}
