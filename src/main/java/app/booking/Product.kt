/*
 * Represents a bookable product parsed from server JSON, with an id, a display name and a primary
 * flag. parse reads the required fields and takes the id from the nested objectId.idSnapshot
 * object. It replaces the name with a localized one from productInfo when there is one. Products
 * sort primary first and then by name, and two products are equal when their id and name match.
 */
package app.booking

import util.Updatable
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class Product(val id: Long, private val name: String, private val primary: Boolean) : Comparable<Product>, Updatable<Product> {
    // Primary products sort first, then by name.
    override fun compareTo(other: Product): Int {
        // Negating Boolean order (false before true) puts primary products first: a primary
        // compared with a non-primary gives -1.
        val cmp = -primary.compareTo(other.primary)

        return if (cmp == 0) {
            name.compareTo(other.name)
        } else {
            cmp
        }
    }

    /**
     * Returns false for any new value.
     */
    override fun canChangeTo(newValue: Product): Boolean = false

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other == null) {
            return false
        }

        if (other !is Product) {
            return false
        }

        // The primary flag takes no part in equality, which matches hashCode.
        if (id != other.id) {
            return false
        }

        return name == other.name
    }

    override fun hashCode(): Int {
        val prime = 31
        var result = 1
        // Folds the high and low 32 bits of id together, the same mixing Long.hashCode uses.
        result = prime * result + (id xor (id ushr 32)).toInt()
        result = prime * result + name.hashCode()

        return result
    }

    override fun toString(): String {
        return name
    }

    companion object {
        @Throws(JSONException::class)
        fun parse(jsonProduct: JSONObject): Product {
            // getBoolean, getString and getLong throw JSONException when a required field is
            // missing, and that aborts the parse.
            val primary = jsonProduct.getBoolean("primary")
            var name = jsonProduct.getString("name")
            val localizedName = parseLocalizedName(jsonProduct)
            val idSnapshot = JsonValues.getNestedObject(jsonProduct, "objectId.idSnapshot")
            val id = idSnapshot.getLong("id")

            if (localizedName != null) {
                name = localizedName
            }

            return Product(id, name, primary)
        }

        // "productInfo" holds a JSON string; the name is its "l" value for the default locale.
        private fun parseLocalizedName(jsonObject: JSONObject): String? {
            val rawJSONString = jsonObject.opt("productInfo") ?: return null

            if (rawJSONString === JSONObject.NULL) {
                return null
            }

            // A productInfo that is present but is not valid JSON gives null, so the plain name is
            // kept.
            val jsonString = rawJSONString as String
            val json = try {
                JSONObject(jsonString)
            } catch (e: JSONException) {
                return null
            }
            val locale = Locale.getDefault()
            val name = JsonValues.getLocalizedValue(locale, json, "l")

            if (name !== JSONObject.NULL) {
                return name as String
            }

            return null
        }
    }
}
