/*
 * Holds the title, subtitle and description shown for one POS configuration type.
 */
package cl.teldarix.erp.velnevex

private data class PosConfigurationOption(
    val type: PosConfigurationType,
    val title: String,
    val subtitle: String,
    val description: String,
)
