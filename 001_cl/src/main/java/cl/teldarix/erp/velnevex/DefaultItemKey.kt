package cl.teldarix.erp.velnevex

// Default content type for lazy list items: always null.
internal object DefaultContentType : (Any?) -> Any? {
  /**
   * Every item gets the same null type, so all share one type.
   */
  override fun invoke(item: Any?): Any? = null
}
