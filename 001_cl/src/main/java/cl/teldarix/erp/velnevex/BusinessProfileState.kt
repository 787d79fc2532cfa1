/*
 * Immutable profile entry pairing a label and description with its business kind.
 */
package cl.teldarix.erp.velnevex

internal data class BusinessProfileState(val label: String, val description: String, val experience: BusinessExperience)
