/*
 * Fixed set of table shapes referenced by table model presets.
 */
package cl.teldarix.erp.velnevex

enum class TableShape { SMALL, MEDIUM, LARGE, ROUND, BOOTH, LONG, SEAT }
