package eu.zalbero.telegrammessagepreview2

import android.os.Bundle
import android.os.Parcelable

/**
 * Tries the getters in a fixed order and reports the first that returns non-null. A missing key,
 * or a value of none of these types, gives ":: ()". JvmOverloads lets Java callers leave out
 * prefix.
 */
@JvmOverloads
fun tryBundleTypeAndPrint(bundle: Bundle, key: String, prefix: String = "") : String {
    return "$prefix${
        if(bundle.getBundle(key) != null) ":: Bundle = ${bundle.getBundle(key).toString()}"
        else if(bundle.getCharSequence(key) != null) ":: CharSequence = \"${bundle.getCharSequence(key)}\""
        else if(bundle.getCharSequenceArray(key) != null) ":: CharSequenceArray = ${
            java.util.Arrays.toString(
                bundle.getCharSequenceArray(
                    key
                )
            )
        }"
        else if(bundle.getParcelableArray(key) != null) ":: Parcelable[] = ${
            java.util.Arrays.toString(
                bundle.getParcelableArray(
                    key
                )
            )
        }"
        else if(bundle.getSerializable(key) != null) ":: Serializable = ${
            bundle.getSerializable(
                key
            ).toString()
        }"
        else if(bundle.getParcelable<Parcelable>(key) != null) ":: Parcelable = ${
            bundle.getParcelable<Parcelable>(
                key
            )
        }"
        else ":: ()"
    }"
}
