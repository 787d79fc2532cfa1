/*
 * Supplies the three parts of the login screen's end user agreement dialog as stored composable
 * lambdas: a confirm-button label, a bold title and a scrollable body of terms. Kotlin creates
 * each lambda once, when the object is first accessed. Every later read returns that same
 * instance, because nothing here reassigns the properties and their setters are private. Callers
 * inside the module can read the slots but cannot replace them.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Shared composable lambdas used by the login screen's end user agreement dialog.
 */
internal object LoginScreenSlots {
    /** Label of the dialog's confirm button. */
    internal var understoodText: @Composable RowScope.() -> Unit = {
        Text(
            "Entendido",
            color = AppColors.surface,
            fontSize = 12.sp
        )
    }
        /**
         * The RowScope receiver means this label can only be invoked where a RowScope is supplied,
         * such as a Material3 button's content slot. Its 12 sp size matches the agreement body.
         */
        private set

    /** Title of the agreement dialog. */
    internal var agreementTitle: @Composable () -> Unit = {
        Text(
            "Acuerdo de usuario final",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
        /**
         * At 16 sp and bold, the title is the largest text in the dialog, against 12 sp for both
         * the button label and the body.
         */
        private set

    /** Scrollable body with the agreement's terms. */
    internal var agreementBody: @Composable () -> Unit = {
        Column(
            Modifier.verticalScroll(rememberScrollState())
        ) {
            // trimIndent drops the blank first and last lines and strips the shared leading
            // indentation. Whitespace-only lines don't count toward that indentation, so the inner
            // blank lines survive, and the text starts and ends with one empty line. The enclosing
            // Column's verticalScroll, with a remembered scroll state, lets terms taller than the
            // dialog be scrolled and keeps the position across recompositions. A lineHeight of 18
            // sp on 12 sp text gives 1.5 line spacing.
            Text(
                """
                    
                    1. Aceptación de los términos
                    Al usar Tiendario ERP aceptas este acuerdo. Si no estás de acuerdo con estos términos, no utilices la aplicación.
                    
                    2. Uso del software
                    Tiendario ERP se entrega para gestionar las operaciones comerciales de tu negocio: ventas, inventario, compras, jornadas, productos y reportes. Eres responsable de la exactitud de los datos que registras y de mantener la confidencialidad de tus credenciales de acceso.
                    
                    3. Cuenta y seguridad
                    Las credenciales de acceso son personales e intransferibles. Debes notificar de inmediato cualquier uso no autorizado de tu cuenta. El administrador del negocio controla los accesos y permisos de su equipo de trabajo.
                    
                    4. Datos del negocio
                    Los datos que registras (productos, ventas, clientes, inventario y jornadas) pertenecen a tu negocio. Tiendario los procesa y almacena para prestar el servicio, generar tus reportes y sincronizar el catálogo compartido de productos.
                    
                    5. Catálogo compartido
                    Las imágenes y fichas de productos que aportas pueden enviarse al catálogo compartido de Tiendario, sujetas a aprobación administrativa, para enriquecer la experiencia de todos los usuarios del sistema.
                    
                    6. Disponibilidad del servicio
                    El software se ofrece en su estado actual. Podemos actualizarlo, corregirlo o modificar sus funciones para mejorar su funcionamiento y seguridad.
                    
                    7. Uso aceptable
                    No puedes usar la aplicación para actividades ilícitas ni para alterar, dañar o interferir con el sistema, con otros negocios o con sus datos.
                    
                    8. Limitación de responsabilidad
                    Tiendario no responde por pérdidas derivadas del uso del software, errores de registro, interrupciones de conexión o decisiones comerciales tomadas a partir de los reportes generados.
                    
                    9. Modificaciones de este acuerdo
                    Podemos actualizar este acuerdo. El uso continuado de la aplicación después de cualquier cambio implica la aceptación de la versión vigente.
                    
                    10. Contacto
                    Si tienes preguntas sobre este acuerdo, contáctanos a través de los canales oficiales de Tiendario.
                    
                    """.trimIndent(),
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
    }
        /**
         * Like the other slots, the body is fixed once built, so changing the terms means editing
         * this literal.
         */
        private set
}
