/*
 * Draws one reservation row with three parts. On the left is a start and end time badge tinted by
 * the status. In the middle is a title with optional customer, employee and service lines. On the
 * right is a column with the status pill and quick actions. Neither action changes data here. The
 * advance button passes the reservation id and the next status code to onStatusChange. The delete
 * button only stores the reservation in deleteTarget, so the caller must observe that state to
 * confirm or carry out the deletion. The next status arrives as an API string and is mapped
 * through ReservationStatus.fromApi only to pick its label, icon and colours.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import java.time.LocalDateTime

/**
 * The next parameter being null means there is no following status, so only the delete button is
 * shown. The deleteTarget state is shared with the caller and is the only output of the delete
 * action.
 */
@Composable
internal fun ReservationItemContent(
    status: ReservationStatus,
    start: LocalDateTime,
    end: LocalDateTime,
    info: ErpReservationInfo,
    next: String?,
    onStatusChange: (String, String) -> Unit,
    deleteTarget: MutableState<ErpReservationInfo?>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Hora
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = status.bgColor,
        ) { ReservationTimeLabel(start, status, end) }

        // Info principal
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // A blank title falls back to "Reserva". The title is clipped to one line with an
            // ellipsis, so long titles never push the row taller.
            Text(
                info.title.ifBlank { "Reserva" },
                color = RsvInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Each detail line (customer, employee, service) is shown only when its field is
            // non-blank, so row height varies with how much data the reservation has.
            if (info.customerName.isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(Icons.Default.Person, null, modifier = Modifier.size(13.dp), tint = RsvMuted)
                    Text(info.customerName, color = RsvSlate, fontSize = 12.sp)
                }
            }
            if (info.employeeName.isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(Icons.Default.Badge, null, modifier = Modifier.size(13.dp), tint = RsvMuted)
                    Text(info.employeeName, color = RsvSlate, fontSize = 12.sp)
                }
            }
            if (info.serviceType.isNotBlank()) {
                Text(info.serviceType, color = AppColors.textSecondary, fontSize = 11.sp)
            }
        }

        // Estado + acciones rápidas
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            RsvStatusPill(status)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (next != null) {
                    // The string is mapped only for display. The click handler still sends the raw
                    // next string, not the mapped status.
                    val nextCfg = ReservationStatus.fromApi(next)
                    // The handler is remembered with onStatusChange, info and next as keys, so the
                    // same object is reused across recompositions until one of them changes.
                    Surface(
                        onClick = remember(onStatusChange, info, next) { ReservationAdvanceAction(onStatusChange, info, next) },
                        shape = RoundedCornerShape(8.dp),
                        color = nextCfg.accentColor.copy(alpha = 0.14f),
                    ) { NextStatusLabel(nextCfg) }
                }
                // This button does not delete anything. It writes info into deleteTarget, and
                // clicking another row's button replaces the stored value with that row's
                // reservation.
                Surface(
                    modifier = Modifier.size(28.dp),
                    shape = CircleShape,
                    color = Color(0xFFFDEAEA),
                    onClick = remember(info) { ReservationDeleteAction(info, deleteTarget) },
                ) { DeleteIcon() }
            }
        }
    }
}

private class ReservationAdvanceAction(
    private val onStatusChange: (String, String) -> Unit,
    private val info: ErpReservationInfo,
    private val next: String,
) : Function0<Unit> {
    /**
     * Sends the reservation id first and the target status code second, which is the order
     * onStatusChange expects from this row.
     */
    override fun invoke() = onStatusChange(info.id, next)
}

private class ReservationDeleteAction(
    private val info: ErpReservationInfo,
    private val deleteTarget: MutableState<ErpReservationInfo?>,
) : Function0<Unit> {
    override fun invoke() {
        // Overwrites any reservation already stored. The state holds only the most recently
        // clicked row.
        deleteTarget.value = info
    }
}

private val RsvInk = Color(0xFF16212B)
/**
 * A getter, unlike its neighbours, so AppColors.textSecondary is read on every access rather than
 * captured once.
 */
private val RsvMuted get() = AppColors.textSecondary
private val RsvSlate = Color(0xFF475569)

/** Hora de inicio y fin de la reserva, en el color del estado. */
@Composable
private fun ReservationTimeLabel(start: LocalDateTime, status: ReservationStatus, end: LocalDateTime) {
    Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Only hour and minute are shown, zero-padded, so 9:05 prints as "09:05". The date is
        // ignored, so a reservation from 23:30 to 01:00 shows an end earlier than its start.
        Text("%02d:%02d".format(start.hour, start.minute), color = status.textColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("%02d:%02d".format(end.hour, end.minute), color = status.textColor, fontSize = 11.sp)
    }
}

@Composable
private fun RsvStatusPill(status: ReservationStatus) {
    // RoundedCornerShape(50) rounds corners by 50 percent of the size, which gives the pill its
    // fully round ends.
    Surface(shape = RoundedCornerShape(50), color = status.bgColor) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Icon(status.icon, null, Modifier.size(12.dp), tint = status.textColor)
            Text(status.label, color = status.textColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun NextStatusLabel(next: ReservationStatus) {
    Row(Modifier.padding(horizontal = 8.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The next-status chip uses accentColor, while the current-status pill uses textColor on
        // bgColor, which keeps the two visually distinct.
        Icon(next.icon, null, Modifier.size(13.dp), tint = next.accentColor)
        Text(next.label, color = next.accentColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun DeleteIcon() {
    // This is the only icon here with a content description. The others pass null, so screen
    // readers announce just this one.
    Icon(Icons.Default.Delete, "Eliminar", Modifier.padding(6.dp).size(16.dp), tint = Color(0xFFE53935))
}
