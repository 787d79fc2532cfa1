package cl.teldarix.erp.velnevex

// ─── Customer model ───────────────────────────────────────────────────────────

data class CustomerRecord(
    val id: String = "",
    val name: String,
    val rut: String = "",
    val email: String = "",
    val phone: String = "",
    val totalSpentCents: Long = 0L,
    val orderCount: Int = 0,
    val lastPurchaseDate: String = "",
    val debtCents: Long = 0L,
    val notes: String = "",
    val points: Int = 0,
    val status: String = "ACTIVE",
)
