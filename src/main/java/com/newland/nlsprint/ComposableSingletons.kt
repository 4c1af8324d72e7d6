/*
 * Holds the app's fixed composable lambdas as single shared instances in a nested object. The
 * activity starts the chain with themeWrapper, which applies NlsPrintTheme around themeContent.
 * themeContent fills the screen with a Surface whose content is appContent, which calls
 * NlsPrintApp. The remaining lambdas are titles, a hint and row contents for icon-and-label
 * buttons.
 */
package com.newland.nlsprint

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletons {
    object MainActivityKt {
        /**
         * Each lambda reads the others only when it runs, so their declaration order does not
         * affect what is shown.
         */
        val appContent: @Composable () -> Unit = {
            NlsPrintApp()
        }

        val themeContent: @Composable () -> Unit = {
            Surface(
                modifier = Modifier.fillMaxSize(),
                content = appContent
        )
        }

        val themeWrapper: @Composable () -> Unit = {
            NlsPrintTheme(content = themeContent)
        }

        val appBarTitle: @Composable () -> Unit = {
            Text("nlsprint - Printer Setup")
        }

        /**
         * TopAppBar is marked experimental in Material3, so this opt-in is needed for the code to
         * compile.
         */
        @OptIn(ExperimentalMaterial3Api::class)
        val topBar: @Composable () -> Unit = {
            TopAppBar(title = appBarTitle)
        }

        val ipHint: @Composable () -> Unit = {
            Text("Printer IP address (e.g. 192.168.1.100)")
        }

        /**
         * The RowScope receiver lets this be passed as a button's content, laying out the icon, an
         * 8 dp gap and the label in a row. The null contentDescription marks the icon as
         * decorative, since the label already names the action.
         */
        val connectButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Link, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Connect Printer", style = MaterialTheme.typography.labelLarge)
        }

        val searchButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Search, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Search Devices", style = MaterialTheme.typography.labelLarge)
        }

        val endButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.ExitToApp, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("End Application", style = MaterialTheme.typography.labelLarge)
        }

        val printSamplesTitle: @Composable () -> Unit = {
            Text("nlsprint - Print Samples")
        }

        /**
         * Unlike the button icons, this one carries a description because no text label is drawn
         * with it here.
         */
        val backIcon: @Composable () -> Unit = {
            Icon(Icons.Default.ArrowBack, contentDescription = "Back to main")
        }

        val returnButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.ArrowBack, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Return to Main Screen", style = MaterialTheme.typography.labelLarge)
        }

    }
}
