/*
 * Supports desktop over-the-air updates and crash reporting on the JVM. System properties supply
 * the version, platform and architecture, and otaPackageTargetPath names a per-platform package
 * file in the temp directory. installApkFile sends a package down one of three paths: a detached
 * shell script for a .deb on Linux, a batch-file folder swap for a portable ZIP, or msiexec for an
 * MSI. Each successful launch schedules this process's exit so the helper can take over. Progress
 * and errors go to one log file in the temp directory, and installGlobalErrorReporter posts a JSON
 * crash report before handing off to any earlier handler.
 */
package cl.teldarix.erp.velnevex

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Guards installGlobalErrorReporter so repeated calls in one process do not chain the handler onto
 * itself.
 */
private var jvmErrorReporterInstalled = false

/**
 * A missing or non-numeric property yields Int.MAX_VALUE rather than failing, so a build without
 * the property reports the highest possible code.
 */
internal fun appVersionCode(): Int =
    System.getProperty("teldarix.ota.versionCode")?.toIntOrNull() ?: Int.MAX_VALUE

/**
 * Both a missing and a blank property fall back to "desktop".
 */
internal fun appVersionName(): String =
    System.getProperty("teldarix.ota.versionName").orEmpty().ifBlank { "desktop" }

internal fun otaPlatformId(): String =
    when {
        // The portable channel is checked first, so a portable build reports "windows-portable"
        // whatever the OS check would say.
        System.getProperty("teldarix.ota.channel") == "portable" -> "windows-portable"
        isLinuxOs() -> "linux"
        else -> "windows"
    }

internal fun otaArchId(): String {
    // The value is trimmed and lowercased first, so "AMD64" and "x86_64" both map to "amd64".
    val a = System.getProperty("os.arch").orEmpty().trim().lowercase()
    return when (a) {
        "x86_64", "amd64", "x64", "x86-64" -> "amd64"
        "aarch64", "arm64"                 -> "arm64"
        "i386", "i486", "i586", "i686", "x86" -> "i386"
        "armv7l", "armv6l", "arm"          -> "armhf"
        else                                -> a.ifBlank { "amd64" }
    }
}

internal fun otaDirectoryPath(): String = System.getProperty("java.io.tmpdir").orEmpty()

internal fun installGlobalErrorReporter() {
    if (jvmErrorReporterInstalled) return
    jvmErrorReporterInstalled = true
    // The earlier handler is captured before replacement so it can still run after the report.
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
        System.err.println("Error no controlado en ${thread.name}: ${error.message}")
        error.printStackTrace(System.err)
        try {
            val body = buildJsonObject {
                put("code", JsonPrimitive("E-CRASH"))
                // The stack trace is cut to 1500 characters to keep the report body bounded.
                put("message", JsonPrimitive("${error::class.simpleName ?: "Throwable"}: ${error.message ?: "(sin mensaje)"} | ${error.stackTraceToString().take(1500)}"))
                put("status", JsonPrimitive("crash"))
                put("platform", JsonPrimitive(otaPlatformId()))
                put("os", JsonPrimitive("${System.getProperty("os.name") ?: "?"} ${System.getProperty("os.version").orEmpty()}".trim()))
                put("device", JsonPrimitive("${System.getProperty("os.arch") ?: "?"} (desktop)"))
                // Each lookup is wrapped in runCatching so a failing session or version lookup
                // yields a default instead of aborting the whole report.
                put("email", JsonPrimitive(runCatching { SessionManager.getLoginData()?.email.orEmpty() }.getOrDefault("")))
                put("appVersion", JsonPrimitive(runCatching { appVersionName() }.getOrDefault("")))
                put("app", JsonPrimitive("${otaPlatformId()} ${runCatching { appVersionName() }.getOrDefault("?")} (${runCatching { appVersionCode() }.getOrDefault(0)})"))
            }.toString()
            // Envío best-effort del reporte; se espera como máximo 3,5 s antes de seguir
            val sender = Thread {
                try {
                    // -Dteldarix.errorreport.url points the report at another server (the stand-in in stubs/).
                    val reportBase = System.getProperty("teldarix.errorreport.url") ?: "https://api.example"
                    val conn = URL(normalizeApiBaseUrl(reportBase) + "/platform/app/client-error").openConnection() as HttpURLConnection
                    conn.connectTimeout = 3000; conn.readTimeout = 3000
                    conn.requestMethod = "POST"; conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    // Reading the response code makes the request complete before the connection
                    // is dropped; the result itself is ignored.
                    conn.responseCode
                    conn.disconnect()
                } catch (_: Throwable) {}
            }
            // As a daemon, the sender cannot keep the JVM alive if the crash is ending the
            // process.
            sender.isDaemon = true
            sender.start()
            sender.join(3500)
        } catch (_: Throwable) {
        }
        // Delegation happens even when building or sending the report throws, because both of
        // those failures are swallowed above.
        previous?.uncaughtException(thread, error)
    }
}

/**
 * The platform ids match those returned by otaPlatformId.
 */
internal fun otaPackageTargetPath(platform: String): String {
    val ext = when (platform) {
        "linux"             -> "deb"
        "windows"           -> "msi"
        "windows-portable"  -> "zip"
        else                -> return ""
    }
    return File(otaDirectoryPath(), "teldarix-update.$ext").absolutePath
}

/**
 * This is the same file that installApkFile and installDebPackage append to, with "." as the
 * fallback when the temp directory is unset.
 */
internal fun otaInstallLogPath(): String =
    File(System.getProperty("java.io.tmpdir") ?: ".", "teldarix-ota-install.log").absolutePath

internal fun installApkFile(filePath: String): Boolean {
    val log = File(System.getProperty("java.io.tmpdir") ?: ".", "teldarix-ota-install.log")
    fun note(msg: String) = runCatching { log.appendText("${LocalDateTime.now()} $msg\n") }
    val file = File(filePath)
    // The order of checks matters: Linux always takes the .deb route, then a .zip name selects the
    // portable swap, and anything else must pass the MSI header check.
    if (!file.exists()) { note("ERROR: no existe el paquete $filePath"); return false }
    if (isLinuxOs()) return installDebPackage(file, log)
    if (file.name.endsWith(".zip", ignoreCase = true)) {
        return runCatching {
            // The app folder is the grandparent of the first class-path entry, so for
            // base/Teldarix/app/x.jar the code sets appDir to Teldarix and base to the folder
            // above it.
            val cpEntry = System.getProperty("java.class.path").orEmpty().substringBefore(File.pathSeparator)
            val appDir = File(cpEntry).parentFile?.parentFile
            val base = appDir?.parentFile
            if (appDir == null || base == null || appDir.name.isBlank()) {
                note("ERROR portable: no se pudo resolver la carpeta de la app (cp=$cpEntry)"); return@runCatching false
            }
            note("Portable: extrayendo ${file.name} (${file.length()} bytes)")
            val stage = File(base, ".ota-new")
            // Leftovers from an earlier attempt are wiped so old files cannot mix into the new
            // extraction.
            if (stage.exists()) stage.deleteRecursively()
            if (!stage.mkdirs()) { note("ERROR portable: sin permiso para crear ${stage.absolutePath}"); return@runCatching false }
            var topName: String? = null
            ZipInputStream(FileInputStream(file)).use { zin ->
                var e = zin.nextEntry
                while (e != null) {
                    val out = File(stage, e.name)
                    // Rechaza entradas que escapan de la carpeta de destino
                    if (!out.canonicalPath.startsWith(stage.canonicalPath + File.separator)) {
                        note("ERROR portable: entrada ZIP fuera del destino: ${e.name}"); return@runCatching false
                    }
                    if (e.isDirectory) out.mkdirs()
                    else { out.parentFile?.mkdirs(); FileOutputStream(out).use { zin.copyTo(it) } }
                    // The top-level folder comes from the first entry whose name has a slash, for
                    // example "Teldarix/app/a.jar" gives "Teldarix"; a ZIP with no such entry
                    // falls back to the current app folder's name.
                    if (topName == null && e.name.contains('/')) topName = e.name.substringBefore('/')
                    zin.closeEntry()
                    e = zin.nextEntry
                }
            }
            val extractedName = topName ?: appDir.name
            val newAppDir = File(stage, extractedName)
            // The extracted folder needs the same app/ and jre/ layout as an installed copy before
            // the old one is deleted.
            if (!(File(newAppDir, "app").isDirectory && File(newAppDir, "jre").isDirectory)) {
                note("ERROR portable: el ZIP no contiene app/ y jre/ (extraido=$extractedName)")
                stage.deleteRecursively(); return@runCatching false
            }
            // The script polls for this PID so it only deletes the running app's folder after this
            // process has exited.
            val pid = ProcessHandle.current().pid()
            val bat = File(stage, "actualizar.bat")
            // El script espera a que termine este proceso y reemplaza la carpeta de la app
            bat.writeText(
                "@echo off\r\n" +
                "set BASE=$base\r\n" +
                "set APP=${appDir.name}\r\n" +
                "set NEWNAME=$extractedName\r\n" +
                "set NEWDIR=$stage\r\n" +
                "set PID=$pid\r\n" +
                ":wait\r\n" +
                "tasklist /FI \"PID eq %PID%\" 2>nul | find \"%PID%\" >nul\r\n" +
                "if not errorlevel 1 (timeout /t 1 /nobreak >nul 2>&1 & goto wait)\r\n" +
                "rmdir /s /q \"%BASE%\\%APP%\"\r\n" +
                "ren \"%NEWDIR%\\%NEWNAME%\" \"%APP%\"\r\n" +
                "start \"\" \"%BASE%\\%APP%\\Iniciar Teldarix ERP.bat\"\r\n" +
                "rmdir /s /q \"%NEWDIR%\"\r\n" +
                "del \"%~f0\"\r\n"
            )
            note("Portable: lanzando actualizador (pid=$pid) ${bat.absolutePath}")
            // The batch script starts with base as its working directory, which is outside the
            // folder it deletes.
            ProcessBuilder("cmd.exe", "/c", bat.absolutePath).directory(base).start()
            // Exit is scheduled only after the script has started, so the batch wait loop ends and
            // the swap proceeds.
            exitAfterOtaInstall()
            true
        }
            .onFailure { note("ERROR portable: ${it.javaClass.simpleName}: ${it.message}") }
            .getOrDefault(false)
    }
    val header = ByteArray(8)
    // read is the byte count actually read; it is 0 when opening fails and can be -1 for an empty
    // file, which is why the log below clamps it.
    val read = runCatching { FileInputStream(file).use { it.read(header) } }.getOrDefault(0)
    // Firma de los archivos OLE (formato de los MSI)
    val oleSig = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte())
    if (read >= 8 && header.contentEquals(oleSig)) {
        // A file with the MSI header but another extension is renamed, for example
        // teldarix-update.bin becomes teldarix-update.msi; the return inside also leaves
        // installApkFile itself.
        val msi = if (file.name.endsWith(".msi", ignoreCase = true)) file
                  else File(file.parentFile, file.name.substringBeforeLast('.') + ".msi").also {
                      if (!file.renameTo(it)) { note("ERROR: no se pudo renombrar $filePath a .msi"); return false }
                      note("AVISO: paquete renombrado a ${it.name}")
                  }
        // The System32 copy is preferred, then SysWOW64, and otherwise the bare name is left for
        // PATH lookup.
        val msiexec = listOf("C:\\Windows\\System32\\msiexec.exe", "C:\\Windows\\SysWOW64\\msiexec.exe")
            .firstOrNull { File(it).exists() } ?: "msiexec"
        return runCatching {
            note("Instalando: $msiexec /i ${msi.absolutePath} (${msi.length()} bytes)")
            // With /qb the installer shows a basic progress UI, and its output is appended to the
            // same log.
            ProcessBuilder(msiexec, "/i", msi.absolutePath, "/qb")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                .start()
            exitAfterOtaInstall()
            true
        }.onFailure { note("ERROR: ${it.javaClass.simpleName}: ${it.message}") }.getOrDefault(false)
    }
    note("ERROR: el paquete no es un MSI valido (bytes: ${header.take(read.coerceAtLeast(0)).joinToString(" ") { b -> "%02x".format(b) }}). " +
        "Causa probable: la API de la VPS esta desactualizada (falta deploy del Back con soporte platform=windows).")
    return false
}

private fun installDebPackage(file: File, log: File): Boolean {
    fun note(msg: String) = runCatching { log.appendText("${LocalDateTime.now()} $msg\n") }
    val header = ByteArray(8)
    val read = runCatching { FileInputStream(file).use { it.read(header) } }.getOrDefault(0)
    val arMagic = "!<arch>\n".toByteArray(Charsets.US_ASCII)
    // A .deb file is an ar archive, so its first 8 bytes must equal the ar magic string.
    if (read < 8 || !header.contentEquals(arMagic)) {
        note("ERROR: el paquete no es un .deb valido (bytes: ${header.take(read.coerceAtLeast(0)).joinToString(" ") { b -> "%02x".format(b) }})")
        return false
    }

    // Un script desacoplado espera el cierre de la app, instala el .deb y la relanza
    val pid = ProcessHandle.current().pid()
    val deb = file.absolutePath
    val logPath = log.absolutePath

    val script = File(System.getProperty("java.io.tmpdir") ?: "/tmp", "teldarix-ota-install.sh")
    // ${'$'} emits a literal dollar sign so bash, not Kotlin, expands those variables. The script
    // waits up to 90 one-second polls for the PID. It then tries pkexec, then non-interactive
    // sudo, then an interactive terminal. It relaunches only when OK is 1, because in the terminal
    // case the terminal command relaunches the app itself.
    val scriptBody = """
        #!/bin/bash
        LOG='$logPath'
        DEB='$deb'
        PID=$pid
        echo "`date` [ota] esperando cierre de la app (pid ${'$'}PID)..." >> "${'$'}LOG"
        for i in `seq 1 90`; do
            kill -0 "${'$'}PID" 2>/dev/null || break
            sleep 1
        done
        sleep 1
        OK=""
        echo "`date` [ota] instalando ${'$'}DEB" >> "${'$'}LOG"
        if command -v pkexec >/dev/null 2>&1; then
            if pkexec dpkg -i "${'$'}DEB" >> "${'$'}LOG" 2>&1; then OK=1; fi
        fi
        if [ -z "${'$'}OK" ] && command -v sudo >/dev/null 2>&1; then
            if sudo -n dpkg -i "${'$'}DEB" >> "${'$'}LOG" 2>&1; then OK=1; fi
        fi
        if [ -z "${'$'}OK" ]; then
            CMD="sudo dpkg -i '${'$'}DEB' && (nohup /usr/bin/teldarix-erp >/dev/null 2>&1 &); echo; echo 'Instalacion terminada. Puedes cerrar esta ventana.'; sleep 3"
            for T in gnome-terminal x-terminal-emulator konsole xfce4-terminal xterm; do
                if command -v "${'$'}T" >/dev/null 2>&1; then
                    echo "`date` [ota] instalacion interactiva via ${'$'}T" >> "${'$'}LOG"
                    case "${'$'}T" in
                        gnome-terminal|xfce4-terminal) "${'$'}T" -- bash -c "${'$'}CMD" ;;
                        *) "${'$'}T" -e bash -c "${'$'}CMD" ;;
                    esac
                    OK=deferred
                    break
                fi
            done
        fi
        if [ "${'$'}OK" = "1" ]; then
            echo "`date` [ota] instalado correctamente; relanzando la app" >> "${'$'}LOG"
            sleep 1
            if [ -x /usr/bin/teldarix-erp ]; then
                (nohup /usr/bin/teldarix-erp >/dev/null 2>&1 &)
            else
                (nohup /opt/teldarix-erp/bin/teldarix-erp >/dev/null 2>&1 &)
            fi
        elif [ "${'$'}OK" = "deferred" ]; then
            echo "`date` [ota] esperando instalacion interactiva en terminal" >> "${'$'}LOG"
        else
            echo "`date` [ota] ERROR: no se pudo instalar el .deb (sin pkexec/sudo/terminal)" >> "${'$'}LOG"
        fi
        rm -f "${'$'}0"
    """.trimIndent()
    // If writing or launching the script throws, the failure is logged and false is returned
    // without scheduling an exit.
    return runCatching {
        script.writeText(scriptBody)
        script.setExecutable(true)
        note("Instalador desacoplado: ${script.absolutePath} (espera pid=$pid, paquete=$deb)")
        ProcessBuilder("bash", script.absolutePath)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
            .start()
        exitAfterOtaInstall()
        true
    }.onFailure { note("ERROR al lanzar el instalador desacoplado: ${it.message}") }.getOrDefault(false)
}

private fun whichCommand(binary: String): String? {
    val pathEnv = System.getenv("PATH") ?: return null
    return pathEnv.split(File.pathSeparator)
        .map { java.io.File(it, binary) }
        .firstOrNull { it.isFile && it.canExecute() }
        ?.absolutePath
}

/**
 * Returns at once so callers can return true; a daemon thread calls System.exit(0) about 800 ms
 * later.
 */
private fun exitAfterOtaInstall() {
    Thread {
        runCatching { Thread.sleep(800) }
        runCatching { System.exit(0) }
    }.apply { isDaemon = true; start() }
}
