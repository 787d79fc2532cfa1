package velnevex.composeapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  /**
   * Every path given to readBytes or getUri is relative to this prefix, so "files/data.txt"
   * resolves to MD + "files/data.txt".
   */
  private const val MD: String = "composeResources/velnevex.composeapp.generated.resources/"

  /**
   * Reads a bundled file as bytes.
   *
   * To obtain a file path, use `Res.getUri`.
   *
   * @param path A path from `composeResources` directory, e.g. "files/data.txt".
   * @return A byte array containing data from a requested file.
   */
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("${MD}${path}")

  /**
   * The function returns a platform-specific path to access bundled resources. It should be
   * used only for resources that can be accessed by specific platform APIs outside
   * Compose Resources API. To read a resource, use the [readBytes] function.
   *
   * @param path A path from `composeResources` directory, e.g. "files/data.txt".
   * @return A platform-specific path to access bundled resources.
   */
  @OptIn(ExperimentalResourceApi::class)
  public fun getUri(path: String): String = getResourceUri("${MD}${path}")

  /**
   * Empty holder objects that the resource accessors extend, as in Res.drawable.logo_03; they have
   * no members of their own.
   */
  internal object drawable

  internal object string

  internal object array

  internal object plurals

  internal object font
}
