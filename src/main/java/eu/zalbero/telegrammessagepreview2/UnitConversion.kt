/*
 * Converts a pixel length into density-independent pixels by dividing it by the display density.
 */
package eu.zalbero.telegrammessagepreview2

import android.content.Context

object UnitConversion {
    fun pxToDp(px: Float, context: Context): Float = px / context.resources.displayMetrics.density
}
