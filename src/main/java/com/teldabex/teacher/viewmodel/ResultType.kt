/*
 * Success carries a string; Error carries a message and a code defaulting to -1000.
 */
package com.teldabex.teacher.viewmodel

sealed class ResultType<out T> {
    data class Success(val data: String) : ResultType<Nothing>()
    data class Error(val message: String, val code: Int? = -1000) : ResultType<Nothing>()
}
