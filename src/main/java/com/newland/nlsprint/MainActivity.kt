/*
 * Starts the app by setting the themed Compose tree as the activity's content.
 */
package com.newland.nlsprint

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = ComposableSingletons.MainActivityKt.themeWrapper)
    }
}
