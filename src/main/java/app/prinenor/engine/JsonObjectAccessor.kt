/*
 * Adapts a JSONArray into an index-to-object function, so positions can be mapped to entries.
 */
package app.prinenor.engine

internal class JsonObjectAccessor : Function1<kotlin.Int, org.json.JSONObject?> {
    private val receiver: org.json.JSONArray

    override fun invoke(p1: kotlin.Int): org.json.JSONObject? {
        return getJsonObjectAt(p1)
    }

    /**
     * optJSONObject yields null for an out-of-range index or a non-object element instead of
     * throwing.
     */
    fun getJsonObjectAt(idx: kotlin.Int): org.json.JSONObject? {
        return receiver.optJSONObject(idx)
    }

    constructor(receiver: org.json.JSONArray) : super() {
        this.receiver = receiver
    }
}
