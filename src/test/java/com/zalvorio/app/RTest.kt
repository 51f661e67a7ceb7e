/*
 * Checks, under Robolectric, that every field of every nested class of R holds an id whose
 * resource entry name equals the field's name.
 */
package com.zalvorio.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RTest {
    @Test
    fun everyIdInRJavaNamesItsResource() {
        val resources = RuntimeEnvironment.getApplication().resources
        R::class.java.declaredClasses.flatMap { it.declaredFields.toList() }.forEach {
            assertEquals(it.name, resources.getResourceEntryName(it.getInt(null)))
        }
    }
}
