package cl.teldarix.erp.velnevex

/**
 * Datos de la sesion de login: email, token de acceso, datos del usuario y URL base de la API.
 */
data class LoginSessionData(
    val email: String,
    val accessToken: String,
    val userData: String,
    val apiBaseUrl: String = ""
)
