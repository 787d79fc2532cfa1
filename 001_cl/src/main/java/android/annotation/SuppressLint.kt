package android.annotation

/** Desktop stand-in for the Android lint annotation; the JVM build has no lint to silence. */
annotation class SuppressLint(vararg val value: String)
