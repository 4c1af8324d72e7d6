/*
 * Holds one print sample, whose execute block runs on a PrintTest and returns a result code.
 */
package com.newland.nlsprint

data class PrintSampleItem(
    val id: Int,
    val title: String,
    val description: String,
    val execute: suspend PrintTest.() -> Int
)
