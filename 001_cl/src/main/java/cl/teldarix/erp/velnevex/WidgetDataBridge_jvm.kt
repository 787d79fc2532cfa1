package cl.teldarix.erp.velnevex

// Widgets are not supported on the JVM target, so this does nothing.
fun saveWidgetData(bootstrap: ErpBootstrap, businessId: String?, apiBaseUrl: String) = Unit
