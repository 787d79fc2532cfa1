/*
 * Toggles the selected employee's attendance in a workday from isCheckedIn alone: a checked-in
 * employee is checked out against the active attendance, and anyone else is checked in. Outcomes
 * reach the caller only through the callbacks: an overview, offline or failure error text, then
 * loading cleared.
 */
package cl.teldarix.erp.velnevex

internal suspend fun teamMemberShiftUpdate(
    isCheckedIn: Boolean,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    activeEmployeeAttendance: AttendanceSummary?,
    selectedEmployee: SalespersonSummary,
    workday: WorkdaySummary,
    onOverviewUpdated: (ErpOverviewResponse) -> Unit,
    setShiftError: (String) -> Unit,
    setShiftLoading: (Boolean) -> Unit
) {
    runCatching {
        if (isCheckedIn) {
            ErpApi.checkOutEmployee(
                baseUrl = apiBaseUrl,
                accessToken = accessToken,
                businessId = businessId,
                attendanceId = activeEmployeeAttendance?.id.orEmpty(),
                salespersonId = selectedEmployee.id,
                sessionId = workday.id
            )
        } else {
            ErpApi.checkInEmployee(
                baseUrl = apiBaseUrl,
                accessToken = accessToken,
                businessId = businessId,
                sessionId = workday.id,
                salespersonId = selectedEmployee.id
            )
        }
    }.onSuccess { overview ->
        // A null overview means the mark was stored offline for later sync.
        if (overview != null) {
            onOverviewUpdated(overview)
        } else {
            setShiftError("Marcado sin conexión — se sincronizará al reconectar.")
        }
    }.onFailure { error ->
        setShiftError(error.message ?: "No se pudo actualizar turno.")
    }
    // Reached after both the success and failure paths, since runCatching captures any thrown
    // error instead of letting it escape.
    setShiftLoading(false)
}
