/*
 * Describes one journal record of the liveness flow and how it is built. A Builder is created with
 * an Event, given optional scenario and action session ids and a context, and build() fills in a
 * random UUID id, the SDK's current session id, a timestamp in seconds and the context as a JSON
 * string. The stored event is the Event's value, and the SerializedName keys give it snake_case
 * names when Gson serialises it. toString turns that value back into the Event's readable label
 * for display.
 */
package com.zenmebex.liveness.sdk.logging

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import java.util.UUID

data class JournalEntry(
    @SerializedName("id") val id: String,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("scenario_session_id") val scenarioSessionId: String?,
    @SerializedName("action_session_id") val actionSessionId: String?,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("event") val event: String,
    @SerializedName("context") val context: String?,
) {

    /**
     * Produces the label line, then "context:" and the raw JSON with no trailing newline. For
     * example, ACTION_START with a null context gives "Action started\n". This only works if event
     * matches some Event value, because find throws otherwise.
     */
    override fun toString(): String {
        return StringBuilder().also {
            it.append(Event.find(event).string).append('\n')
            if (context != null) it.append("context:").append(context)
        }.toString()
    }

    enum class Event(val value: String, val string: String) {

        SESSION_INIT(
            value = "liveness_session_initialization",
            string = "SDK initialized"
        ),
        CHECK_START(
            value = "liveness_check_start",
            string = "Liveness check started"
        ),
        ACTION_START(
            value = "action_start",
            string = "Action started"
        ),
        ACTION_RESTART(
            value = "action_restart",
            string = "Action restarted"
        ),
        ACTION_FINISH(
            value = "action_finish",
            string = "Action finished"
        ),
        CHECK_FINISH(
            value = "liveness_check_finish",
            string = "Liveness check finished"
        ),
        ACTION_FACE_FIXED(
            value = "action_face_position_fixed",
            string = "Face position fixed"
        ),
        ACTION_RECORD_START(
            value = "action_record_start",
            string = "Action record started"
        ),
        ACTION_RECORD_FINISH(
            value = "action_record_finish",
            string = "Action record finished"
        ),
        ACTION_RECORD_SAVED(
            value = "action_record_saved",
            string = "Action record saved"
        ),
        ERROR(
            value = "error",
            string = "Error"
        ),
        LOG(
            value = "log",
            string = "Log"
        );

        companion object {
            fun find(value: String): Event {
                // first throws NoSuchElementException when nothing matches. Entries made by
                // Builder always match, but a JournalEntry built directly with another event
                // string does not.
                return values().first { it.value == value }
            }
        }

    }

    /**
     * Marker type for any object that Builder may serialise with Gson into the context string.
     */
    interface EntryContext

    /**
     * Every field defaults to null, and Gson leaves out null fields by default. So Context(message
     * = "x") serialises to {"message":"x"}.
     */
    data class Context(
        @SerializedName("actions") val actions: List<String>? = null,
        @SerializedName("current_action") val currentAction: String? = null,
        @SerializedName("attempt_count") val attempts: Attempts? = null,
        @SerializedName("error_context") val errorContext: String? = null,
        @SerializedName("message") val message: String? = null,
    ) : EntryContext {

        /**
         * Serialised under the "attempt_count" key of Context, with each counter left out while it
         * is null.
         */
        data class Attempts(
            @SerializedName("remaining_single") val remainingSingle: Int? = null,
            @SerializedName("single") val single: Int? = null,
            @SerializedName("remaining_common") val remainingCommon: Int? = null,
            @SerializedName("common") val common: Int? = null,
        )

    }

    class Builder(private val event: Event) {

        companion object {
            /**
             * A single Gson instance is shared by all builders, since Gson can be reused across
             * threads.
             */
            private val gson = Gson()
        }

        private var scenarioSessionId: String? = null
        private var actionSessionId: String? = null
        private var context: EntryContext? = null

        fun setScenarioSessionId(scenarioSessionId: String?): Builder {
            this.scenarioSessionId = scenarioSessionId
            return this
        }

        fun setActionSessionId(actionSessionId: String?): Builder {
            this.actionSessionId = actionSessionId
            return this
        }

        /**
         * Replaces any earlier context, and passing null clears it so that build() stores a null
         * context.
         */
        fun addContext(context: EntryContext?): Builder {
            this.context = context
            return this
        }

        /**
         * The id, session id and timestamp are taken at this call, not when the Builder is
         * created. Two builds from the same builder therefore give different ids. The division
         * truncates milliseconds, so 1234567 ms becomes 1234.
         */
        fun build(): JournalEntry {
            return JournalEntry(
                id = UUID.randomUUID().toString(),
                sessionId = OzLivenessSDK.sessionId,
                scenarioSessionId = scenarioSessionId,
                actionSessionId = actionSessionId,
                timestamp = System.currentTimeMillis() / 1000,
                event = event.value,
                context = context?.let { gson.toJson(it) },
            )
        }

    }

}
