/*
 * Sends one shift mark for the selected employee in a workday: a check-out only when the action is
 * "checkout" and the employee is checked in, otherwise a check-in. Results reach the caller only
 * through the callbacks: an overview goes to onOverviewUpdated, a null result or thrown error
 * becomes shift error text, and loading is cleared last.
 */
package cl.teldarix.erp.velnevex

internal suspend fun teamMemberActionShiftUpdate(
    action: String,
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
        // Both conditions must hold for a check-out; for example, action "checkout" with
        // isCheckedIn false falls through to the check-in call.
        if (action == "checkout" && isCheckedIn) {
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
    // Runs after either branch because runCatching turns any thrown error into the failure result;
    // this function never sets loading to true.
    setShiftLoading(false)
}
