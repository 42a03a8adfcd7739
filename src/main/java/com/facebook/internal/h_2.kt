package com.facebook.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

object h_2 {
    // From API 33 a receiver must say whether other apps may reach it; the scan's and the USB
    // permission's broadcasts come from the system, so it stays private to the app.
    @JvmStatic
    fun z(ctx: Context, receiver: BroadcastReceiver?, filter: IntentFilter): Intent? =
        ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
}
