package com.aldavio.app.ui

object PatternDetector {

    /**
     * Expects "H:MM" or "HH:MM". Checks run in order and the first match wins, so "12:21" is
     * Mirror rather than another label.
     */
    fun detect(time: String): String? {
        val parts = time.split(":")
        if (parts.size != 2) return null
        val h = parts[0]
        val m = parts[1]

        // ── Repeating: every digit is the same ───────────────────────────────
        val combined = h + m
        // Unpadded, "1:11" gives "111" and counts as Repeating, while "0111" would not.
        if (combined.length >= 3 && combined.all { it == combined[0] }) {
            return "Repeating"
        }
        val padded = h.padStart(2, '0') + m
        if (padded.all { it == padded[0] }) return "Repeating"

        // ── Mirror: string is a palindrome ───────────────────────────────────
        if (padded == padded.reversed()) return "Mirror"

        // ── Double: first two digits == last two digits (e.g. 13:13) ─────────
        if (padded.substring(0, 2) == padded.substring(2, 4)) return "Double"

        // ── Sequential: consecutive ascending or descending digits ────────────
        val ascending = (0 until padded.length - 1).all {
            // digitToInt throws on any non-digit character.
            padded[it + 1].digitToInt() == padded[it].digitToInt() + 1
        }
        if (ascending) return "Sequential"
        val descending = (0 until padded.length - 1).all {
            padded[it + 1].digitToInt() == padded[it].digitToInt() - 1
        }
        if (descending) return "Sequential"

        // ── Angel number: minutes are a doubled non-zero digit (11,22...55) ──
        // Only flagged when the hour's last digit matches that doubled digit.
        if (m.length == 2 && m[0] == m[1] && m[0] != '0') {
            if (h.length == 1 && h[0] == m[0]) return "Angel Number"
            if (h.length == 2 && h[1] == m[0]) return "Angel Number"
        }

        return null
    }
}
