/*
 * Gson fills it from JSON; a field missing from the answer keeps its default, false or null.
 */
package kg.onlinetaxi.retrofit.objects

/** The server's usual answer: whether the call succeeded and a text about it. */
class DefaultApiResponse {
    var success = false
    var data: String? = null

    override fun toString() = "DefaultApiResponse(success=$success, data=$data)"
}
