package cl.teldarix.erp.velnevex

/**
 * Every size choice is either PRESET or CUSTOM.
 */
private enum class SizeMode { PRESET, CUSTOM }
