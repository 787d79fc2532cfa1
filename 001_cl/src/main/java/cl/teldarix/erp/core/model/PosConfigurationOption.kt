/*
 * Pairs a PosConfigurationType with its title, subtitle and description text.
 */
package cl.teldarix.erp.core.model

data class PosConfigurationOption(
    val type: PosConfigurationType,
    val title: String,
    val subtitle: String,
    val description: String,
)
