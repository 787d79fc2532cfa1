/*
 * Immutable value pairing a label and description with a BusinessExperience kind.
 */
package cl.teldarix.erp.core.model

data class BusinessProfileState(
    val label: String,
    val description: String,
    val experience: BusinessExperience,
)
