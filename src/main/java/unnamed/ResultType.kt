/*
 * Carries either a success string or an error message with an optional numeric code.
 */
package unnamed

sealed class ResultType<out T> {
    data class Success(val data: String): ResultType<Nothing>()
    data class Error(val message: String, val code: Int? = -1000): ResultType<Nothing>()
}
