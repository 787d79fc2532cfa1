package cl.teldarix.erp.velnevex

/** How a device reaches this computer. */
enum class ConnectionType { USB, BLUETOOTH }
