package com.dalteria.utter.core

/** Dotted-version comparison. */
object Versions {
    /** True when [latest] is a higher dotted version than [current]. "dev" never updates. */
    fun isNewer(latest: String, current: String): Boolean {
        // A "dev" build never reports an update.
        if (current == "dev") return false
        fun parts(v: String) = v.trim().split('.').map {
            // Trailing non-digits are ignored, so "2-beta" reads as 2, and an empty part reads as
            // 0.
            it.takeWhile(Char::isDigit).toIntOrNull() ?: 0
        }
        val a = parts(latest)
        val b = parts(current)
        // Missing parts count as 0, so "1.2" and "1.2.0" compare equal and give false.
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }
}
