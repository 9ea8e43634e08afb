/*
 * Adds an OpenRouter "provider" routing object, built from the profile's provider order and
 * fallback flag, to a request body.
 */
package com.drarero.mh.runtime

import com.drarero.mh.model.ProviderProfile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun applyOpenRouterRouting(source: JSONObject, profile: ProviderProfile): JSONObject {
    val providerOrder = profile.openRouterProviders
    // With no providers listed, the body is returned unchanged and no "provider" key is sent.
    if (providerOrder.isEmpty()) return source
    // JSONObject.put edits source in place and returns it, replacing any existing "provider"
    // entry.
    return source.put(
        "provider",
        JSONObject()
            .put("order", JSONArray(providerOrder))
            .put("allow_fallbacks", profile.openRouterAllowFallbacks)
    )
}
