package cl.teldarix.erp.velnevex

/**
 * Reports download progress back to the caller via [onProgress].
 */
internal fun reportProgress(onProgress: (Float) -> Unit, p: Float) {
    // p is passed unchanged, with no range check or clamping here.
    onProgress(p)
}
