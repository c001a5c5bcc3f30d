/*
 * Signs in as the admin before each test, then runs the app's repositories and realtime helper
 * against the backend behind SupabaseClientProvider, checking every write by reading it back.
 * newStaffRow inserts a throwaway staff row with a random id, so tests that change staff data
 * never touch the seeded rows other tests read. The realtime test subscribes in a scope of its own
 * and cancels that scope at the end, to show the channel goes away with it.
 */
package com.gallazo.snapdragonlab.supabase

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.core.realtime.subscribeToTableChanges
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.data.repository.PayrollRepository
import com.gallazo.snapdragonlab.data.repository.StaffRepository
import com.gallazo.snapdragonlab.eventually
import com.gallazo.snapdragonlab.signInAs
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Issue #3: the app's client code against the Supabase stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BackendClientTest {
    /**
     * The getter reads the provider's client on every use rather than holding one instance.
     */
    private val client get() = SupabaseClientProvider.client

    @Before
    fun signIn() {
        signInAs(Account.ADMIN)
    }

    /** A nameless staff row of this test's own (kept out of messaging), so shared rows stay as seeded. */
    private fun newStaffRow(approved: Boolean = false): Pair<String, String> {
        val id = UUID.randomUUID().toString()
        val email = "t-$id@example.test"
        runBlocking {
            client.from("staff").insert(buildJsonObject {
                // The row has no name, is hidden from messaging, and is unapproved unless the
                // caller asks otherwise.
                put("id", id); put("email", email); put("hidden_from_messaging", true); put("approved", approved)
            })
        }
        return id to email
    }

    @Test
    fun staffRepositoryLoadsProfileAndClientNames_andSetApprovedPersists() {
        val (id, email) = newStaffRow()
        val repo = StaffRepository()
        runBlocking { repo.loadProfileNames() }
        assertEquals("Ada Admin", repo.profileNameById.value["00000000-0000-4000-a000-000000000001"])
        // The new row has no name, so the assertion expects its email to serve as the profile
        // name.
        assertEquals(email, repo.profileNameById.value[id])
        assertEquals("Bright Smile Dental", repo.clientNameById.value["00000000-0000-4000-b000-000000000001"])

        runBlocking { repo.setApproved(id, true) }
        // A fresh repository reloads the staff list, so the approval is read back from the backend
        // rather than from the first repository's state.
        assertTrue(StaffRepository().also { runBlocking { it.loadProfileNames() } }.staff.value.single { it.id == id }.approved)
    }

    @Test
    fun payrollRepositoryClocksInAndOut_andListsTheShift() {
        // Approved, so the staff approvals list keeps one pending row (the seed's).
        val (id, _) = newStaffRow(approved = true)
        val repo = PayrollRepository()
        runBlocking {
            repo.clockIn(id)
            // This fails with the message if clock-in left no open time entry for the new staff
            // id.
            val open = checkNotNull(repo.loadOpenTimeEntry(id)) { "no open shift after clock-in" }
            repo.clockOut(open.id)
            assertNull(repo.loadOpenTimeEntry(id))
            // single() also asserts that there is exactly one shift, which holds only because the
            // staff row was created just for this test.
            val shift = repo.loadRecentShifts(id).single()
            assertEquals(open.id, shift.id)
            assertNotNull(shift.clockOut)
        }
    }

    @Test
    fun subscribeToTableChangesFiresForAnInsertByTheApp_andLeavesWithTheScope() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val changes = AtomicInteger()
        // The subscription lives in this scope. SupervisorJob keeps one failing child from
        // cancelling the scope before the test cancels it on purpose.
        scope.subscribeToTableChanges("test-invitations", "invitation_requests") { changes.incrementAndGet() }
        val topic = "realtime:test-invitations"
        eventually { client.realtime.subscriptions[topic]?.status?.value == RealtimeChannel.Status.SUBSCRIBED }

        // The insert goes through the app's own requestInvitation call with an empty note. The
        // listener must count at least one change from it.
        runBlocking { SessionRepository.requestInvitation("Rita Realtime", "rt-${System.nanoTime()}@example.test", "") }
        eventually { changes.get() > 0 }

        scope.cancel()
        // Cancelling the scope must also remove the channel from the client's subscription map.
        eventually { client.realtime.subscriptions[topic] == null }
    }
}
