/*
 * Holds one business record for kotlinx serialization; every property has a default, so decoding
 * accepts input that leaves any field out, with status falling back to "ACTIVE".
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ErpBusiness(
    val id: String = "",
    val name: String = "",
    val legalName: String? = null,
    val taxId: String? = null,
    val lineOfBusiness: String? = null,
    val city: String? = null,
    val country: String? = null,
    val status: String = "ACTIVE",
    val hasAccessPin: Boolean = false,
    val erpMembership: MembershipInfo = MembershipInfo(),
    val tabConfig: TabConfig? = null,
    val enabledModules: List<String> = emptyList(),
    val customerPointsProgram: CustomerPointsProgram? = null
) {
    /**
     * Has no backing field, so serialization skips it; it always returns the current id.
     */
    val stableId: String get() = id
}
