/*
 * Checks that a string, a plural and an array resolve through the application's resources to the
 * expected English values.
 */
package sa.braritra.portal

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The hand-kept R.java ids reach the values that res/ holds, through aapt and public.xml. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcePipelineTest {

    @Test
    fun stringPluralAndArrayResolveThroughRJava() {
        val res = RuntimeEnvironment.getApplication().resources
        assertEquals("Jar Portal", res.getString(R.string.app_name))
        // A quantity of 3 selects the plural form, and the second 3 fills the format argument,
        // giving "3 hours".
        assertEquals("3 hours", res.getQuantityString(R.plurals.shift_hours, 3, 3))
        // Index 1 is the array's second entry.
        assertEquals("February", res.getStringArray(R.array.shift_months)[1])
    }
}
