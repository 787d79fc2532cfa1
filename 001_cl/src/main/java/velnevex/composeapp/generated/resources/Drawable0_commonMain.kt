/*
 * Declares one lazily built DrawableResource per bundled image, each pointing at a single file
 * under the shared MD folder. The id of each resource is "drawable:" followed by its name.
 * _collectCommonMainDrawable0Resources registers every one of them under its plain name, and
 * Res.allDrawableResources calls it to fill its map on first use.
 */
package velnevex.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This prefix matches the one Res prepends in readBytes and getUri, so the paths here and there
 * resolve to the same resource folder.
 */
private const val MD: String = "composeResources/velnevex.composeapp.generated.resources/"

/**
 * Each by lazy delegate builds its DrawableResource on first read and then returns that same
 * instance. Each resource holds one ResourceItem with an empty qualifier set, so only one file
 * backs it.
 */
@delegate:ResourceContentHash(470159096)
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy { DrawableResource(
  id = "drawable:compose_multiplatform",
    items = setOf(
      ResourceItem(setOf(),
      "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )
) }

@delegate:ResourceContentHash(550861729)
internal val Res.drawable.fondo_splash: DrawableResource by lazy { DrawableResource(
  id = "drawable:fondo_splash",
    items = setOf(
      ResourceItem(setOf(),
      "${MD}drawable/fondo_splash.jpg", -1, -1),
    )
) }

@delegate:ResourceContentHash(1441192824)
internal val Res.drawable.gerencia_background: DrawableResource by lazy { DrawableResource(
  id = "drawable:gerencia_background",
    items = setOf(
      ResourceItem(setOf(),
      "${MD}drawable/gerencia_background.jpg", -1, -1),
    )
) }

@delegate:ResourceContentHash(753762146)
internal val Res.drawable.login_background: DrawableResource by lazy { DrawableResource(
  id = "drawable:login_background",
    items = setOf(
      ResourceItem(setOf(),
      "${MD}drawable/login_background.jpg", -1, -1),
    )
) }

@delegate:ResourceContentHash(171274855)
internal val Res.drawable.logo_03: DrawableResource by lazy { DrawableResource(
  id = "drawable:logo_03",
    items = setOf(
      ResourceItem(setOf(),
      "${MD}drawable/logo_03.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(1913386604)
internal val Res.drawable.pedidosya_logo: DrawableResource by lazy { DrawableResource(
  id = "drawable:pedidosya_logo",
    items = setOf(
      ResourceItem(setOf(),
      "${MD}drawable/pedidosya_logo.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(1673217340)
internal val Res.drawable.rappi_logo: DrawableResource by lazy { DrawableResource(
  id = "drawable:rappi_logo",
    items = setOf(
      ResourceItem(setOf(),
      "${MD}drawable/rappi_logo.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-330234437)
internal val Res.drawable.ubereats_logo: DrawableResource by lazy { DrawableResource(
  id = "drawable:ubereats_logo",
    items = setOf(
      ResourceItem(setOf(),
      "${MD}drawable/ubereats_logo.png", -1, -1),
    )
) }

/**
 * Keys drop the "drawable:" part of the id, so "logo_03" maps to the resource whose id is
 * "drawable:logo_03". Reading each property here forces all eight lazy values to be built. A
 * repeated key would silently replace the earlier entry.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("fondo_splash", Res.drawable.fondo_splash)
  map.put("gerencia_background", Res.drawable.gerencia_background)
  map.put("login_background", Res.drawable.login_background)
  map.put("logo_03", Res.drawable.logo_03)
  map.put("pedidosya_logo", Res.drawable.pedidosya_logo)
  map.put("rappi_logo", Res.drawable.rappi_logo)
  map.put("ubereats_logo", Res.drawable.ubereats_logo)
}
