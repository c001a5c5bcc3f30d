/*
 * Reads and writes a staff member's time-clock and time-off rows through the shared Supabase
 * client. A time_entries row counts as open while its clock_out is null. clockIn inserts such a
 * row, and clockOut closes one by its id, which a caller can take from loadOpenTimeEntry. Time-off
 * requests are inserted and listed newest first.
 */
package com.gallazo.snapdragonlab.data.repository

import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.data.model.TimeEntry
import com.gallazo.snapdragonlab.data.model.TimeOffRequest
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import java.time.Instant

class PayrollRepository {
    private val client = SupabaseClientProvider.client

    /**
     * Returns the open row with the latest clock_in, or null when none exists; if several rows are
     * open, only the newest one comes back.
     */
    suspend fun loadOpenTimeEntry(staffId: String): TimeEntry? {
        return client.from("time_entries")
            .select {
                filter {
                    eq("staff_id", staffId)
                    // An open entry has not been clocked out yet
                    filter("clock_out", FilterOperator.IS, "null")
                }
                order("clock_in", Order.DESCENDING)
                limit(1)
            }
            .decodeList<TimeEntry>()
            .firstOrNull()
    }

    /**
     * Yields up to five closed shifts, newest clock_in first; the list is shorter or empty when
     * fewer exist.
     */
    suspend fun loadRecentShifts(staffId: String): List<TimeEntry> {
        return client.from("time_entries")
            .select {
                filter {
                    eq("staff_id", staffId)
                    // Only completed shifts
                    filterNot("clock_out", FilterOperator.IS, "null")
                }
                order("clock_in", Order.DESCENDING)
                limit(5)
            }
            .decodeList<TimeEntry>()
    }

    /**
     * The inserted row carries only staff_id, so it stays open until clockOut sets its clock_out.
     */
    suspend fun clockIn(staffId: String) {
        client.from("time_entries")
            .insert(listOf(mapOf("staff_id" to staffId)))
    }

    /**
     * Stamps clock_out with the device clock as ISO-8601 UTC text from Instant.toString, matching
     * on id alone.
     */
    suspend fun clockOut(entryId: String) {
        client.from("time_entries")
            .update(
                {
                    set("clock_out", Instant.now().toString())
                }
            ) {
                filter { eq("id", entryId) }
            }
    }

    /**
     * Returns up to ten requests, newest requested_at first.
     */
    suspend fun loadMyTimeOffRequests(staffId: String): List<TimeOffRequest> {
        return client.from("time_off_requests")
            .select {
                filter {
                    eq("staff_id", staffId)
                }
                order("requested_at", Order.DESCENDING)
                limit(10)
            }
            .decodeList<TimeOffRequest>()
    }

    /**
     * The dates go through as given, and a null reason is placed in the row map as null.
     */
    suspend fun submitTimeOffRequest(
        staffId: String,
        startDate: String,
        endDate: String,
        reason: String?,
    ) {
        client.from("time_off_requests")
            .insert(
                listOf(
                    mapOf(
                        "staff_id" to staffId,
                        "start_date" to startDate,
                        "end_date" to endDate,
                        "reason" to reason,
                    )
                )
            )
    }
}
