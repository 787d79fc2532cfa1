package velnevex.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Collects all drawable resources of the current module.
 */
@InternalResourceApi
public val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
  // Filled once, on first access, by the per-source-set collector; keys are accessor names, values
  // the shared lazy resources.
  val map = mutableMapOf<String, DrawableResource>()
  _collectCommonMainDrawable0Resources(map)
  map
}

/**
 * Collects all string resources of the current module.
 */
public val Res.allStringResources: Map<String, StringResource> by lazy {
  // This module has no string resources, so the map stays empty; the string array, plural and font
  // maps below are empty for the same reason.
  val map = mutableMapOf<String, StringResource>()
  map
}

/**
 * Collects all string array resources of the current module.
 */
public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
  val map = mutableMapOf<String, StringArrayResource>()
  map
}

/**
 * Collects all plural string resources of the current module.
 */
public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
  val map = mutableMapOf<String, PluralStringResource>()
  map
}

/**
 * Collects all font resources of the current module.
 */
public val Res.allFontResources: Map<String, FontResource> by lazy {
  val map = mutableMapOf<String, FontResource>()
  map
}
