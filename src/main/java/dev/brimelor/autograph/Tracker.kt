package dev.brimelor.autograph

import kotlinx.serialization.json.JsonObject

/** Receives the library's events; the app implements it and provides it through `LocalTracker`. */
interface Tracker {
    /** Records a view of the screen [name] with [properties]. */
    fun screen(name: String, properties: JsonObject)
}

/** Shared empty [JsonObject]. */
val emptyJsonObject: JsonObject = JsonObject(emptyMap())
