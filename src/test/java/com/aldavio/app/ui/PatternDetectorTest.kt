/*
 * Checks PatternDetector.detect against a table of times and the label each should get, or null
 * for none.
 */
package com.aldavio.app.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class PatternDetectorTest {
    @Test
    fun labelsFollowTheRulesInOrder() {
        val expected = mapOf(
            "11:11" to "Repeating",
            "1:11" to "Repeating",   // unpadded "111"
            "12:21" to "Mirror",     // first match wins
            "13:13" to "Double",
            "9:09" to "Double",      // "H:MM" is padded to "0909"
            "12:34" to "Sequential",
            "12:22" to "Angel Number",
            "10:07" to null,
            "1234" to null,
            "12:34:56" to null,
        )
        // Passing the time as the message makes a failure name the input that produced it.
        for ((time, label) in expected) assertEquals(time, label, PatternDetector.detect(time))
    }
}
