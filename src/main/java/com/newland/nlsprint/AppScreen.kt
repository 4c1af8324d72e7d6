/*
 * Names the two screens the app can show.
 */
package com.newland.nlsprint

enum class AppScreen {
    CONNECTION,
    PRINT_SAMPLES
}
