/*
 * Unregisters a broadcast receiver when a Compose DisposableEffect is disposed, and swallows any
 * throwable, such as the one raised for a receiver that is not registered.
 */
package com.newland.nlsprint

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

class ReceiverDisposable(
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        try {
            context.unregisterReceiver(receiver)
        } catch (e: Throwable) {
            // Failures while unregistering are ignored.
        }
    }
}
