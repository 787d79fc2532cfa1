/*
 * Defines exactly two store states, ONLINE and OFFLINE, as a closed enum.
 */
package cl.teldarix.erp.velnevex

enum class UberEatsRequestedStoreStatus { ONLINE, OFFLINE }
