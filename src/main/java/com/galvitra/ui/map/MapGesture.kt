/*
 * The four detector gesture kinds that are tracked for each interaction.
 */
package com.galvitra.ui.map

internal enum class MapGesture { MOVE, SCALE, ROTATE, SHOVE }
