// Stand-in for MapLibre's org.maplibre.android.style.expressions.Expression: an expression tree
// kept as an operator and its arguments. toString gives the style-spec JSON form, e.g.
// [">=", ["get", "start_distance"], 120.0].
package org.maplibre.android.style.expressions

class Expression private constructor(
    val operator: String,
    val arguments: List<Any>,
) {
    override fun toString(): String =
        if (operator == "literal") {
            arguments.single().let { if (it is String) "\"$it\"" else it.toString() }
        } else {
            (listOf("\"$operator\"") + arguments.map { if (it is String) "\"$it\"" else it.toString() })
                .joinToString(prefix = "[", postfix = "]")
        }

    /**
     * Equality compares the toString text here, whereas MapLibre's Expression compares its
     * operator and arguments directly.
     */
    override fun equals(other: Any?): Boolean = other is Expression && other.toString() == toString()

    override fun hashCode(): Int = toString().hashCode()

    companion object {
        @JvmStatic fun literal(value: Number): Expression = Expression("literal", listOf(value))
        @JvmStatic fun literal(value: String): Expression = Expression("literal", listOf(value))
        @JvmStatic fun get(key: String): Expression = Expression("get", listOf(key))
        @JvmStatic fun has(key: String): Expression = Expression("has", listOf(key))
        @JvmStatic fun not(input: Expression): Expression = Expression("!", listOf(input))
        @JvmStatic fun gte(left: Expression, right: Expression): Expression = Expression(">=", listOf(left, right))
        @JvmStatic fun eq(left: Expression, right: Expression): Expression = Expression("==", listOf(left, right))
    }
}
