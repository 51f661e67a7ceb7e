/*
 * Seeds a stored active Supernova record, then checks the plan the repository reports after start
 * and again after unlinkSupernova. Each assertion reads the observed state right after the call,
 * so both updates reach the observer before the calls return.
 */
package com.zalvorio.app.billing

import com.zalvorio.app.billing.supernova.SupernovaEntitlementRecord
import com.zalvorio.app.billing.supernova.SupernovaEntitlementStore
import com.zalvorio.app.resetSupernova
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ZalvoRioEntitlementRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun activeSubscriptionLiftsTheFreePlanUntilUnlinked() {
        // Clears the app-wide manager so it is rebuilt on this context and reads the record
        // written next.
        resetSupernova()
        SupernovaEntitlementStore(context).write(SupernovaEntitlementRecord("a@b.co", true, null, System.currentTimeMillis()))
        val repository = ZalvoRioEntitlementRepository(context)
        var state = EntitlementState()
        repository.observe { state = it }
        repository.start()
        assertEquals(PlanType.PRO to BillingMessage.SUPERNOVA_ACTIVE, state.planType to state.message)

        repository.unlinkSupernova()
        assertEquals(PlanType.FREE to BillingMessage.SUPERNOVA_UNLINKED, state.planType to state.message)
        // Unlinking also clears the linked e-mail that SettingsActivity shows.
        assertEquals(null, repository.supernovaLinkedEmail)
    }
}
