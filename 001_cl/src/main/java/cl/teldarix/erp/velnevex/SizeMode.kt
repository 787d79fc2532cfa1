/*
 * Internal enum with exactly two cases, PRESET and CUSTOM, for a size mode.
 */
package cl.teldarix.erp.velnevex

internal enum class SizeMode { PRESET, CUSTOM }
