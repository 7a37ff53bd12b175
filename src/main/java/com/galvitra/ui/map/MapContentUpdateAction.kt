package com.galvitra.ui.map

import androidx.compose.runtime.State
import com.galvitra.data.maps.OfflineMap
import com.galvitra.domain.model.MapAppearance
import org.maplibre.android.maps.MapLibreMap

/**
 * Holds State objects rather than their values, so every invocation passes the same holders to
 * updateMapContent, which can read whatever they hold at that moment.
 */
class MapContentUpdateAction(
  val rendered: TrackRenderState,
  val map: MapLibreMap,
  val following: State<Boolean>,
  val courseUp: State<Boolean>,
  val zoom: State<Double?>,
  val style: State<StyleAsset>,
  val appearance: State<MapAppearance>,
  val padding: State<ViewportPadding>,
  val interactive: State<Boolean>,
  val offlineMap: OfflineMap?,
  val pins: State<List<MapPin>>,
) : () -> Unit {
  public override fun invoke(): Unit =
    rendered.updateMapContent(map, following, courseUp, zoom, style, appearance, padding, interactive, offlineMap, pins)
}
