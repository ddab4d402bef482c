/*
 * Records purchases with and without an invoice, checks the duplicate-invoice warning and a float
 * top-up, and tests the VAT split and invoice reading helpers directly. The UI tests sign in from
 * a reset stub and read back the form fields the stub stored for each purchase, where amounts
 * travel as two-decimal strings. recordInvoice fills the invoice form shared by the first two
 * tests.
 */
package sa.braritra.portal.feature.purchases

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.braritra.portal.Phone
import sa.braritra.portal.stub.FormPart
import sa.braritra.portal.stub.purchases
import sa.braritra.portal.stub.readInvoice
import sa.braritra.portal.stub.topUps

/** J28, J29, J33: recording purchases, my purchases, floats. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp") // the transfer form doesn't scroll: a taller phone shows its button
class PurchasesFloatsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var phone: Phone

    @Before fun setUp() {
        phone = Phone(compose)
        phone.portal.reset()
        phone.launch().signIn("sara@jar.test", "sara-pass-1").waitFor("Leaderboard")
    }

    private fun recordInvoice(supplier: String, number: String, amount: String) {
        phone.tap("Record").waitFor("Record a purchase").tap("Supplies")
        phone.type("Supplier", supplier).type("Invoice number", number).type("Amount", amount)
    }

    @Test fun aPurchaseWithVatIncludedIsSplitSavedAndListed() {
        recordInvoice("Al Noor", "INV-7", "115")
        // 115 is taken as VAT-inclusive at 15%: 115 / 1.15 = 100.00 before VAT, leaving 15.00 VAT.
        phone.waitFor("Before VAT: 100.00").waitFor("VAT 15%: 15.00")
        phone.tap("Save the purchase").waitFor("Purchase saved")
        val saved = phone.portal.purchases().single().fields
        assertEquals("100.00", saved["subtotal"]); assertEquals("15.00", saved["vatAmount"]); assertEquals("115.00", saved["total"])
        phone.tap("Done").tap("My purchases").waitFor("Al Noor")
    }

    @Test fun aDuplicateIsShownAndCanBeSavedAnyway() {
        recordInvoice("Al Noor", "INV-7", "115")
        phone.tap("Save the purchase").waitFor("Purchase saved").tap("Done")
        recordInvoice("Al Noor", "INV-7", "115")
        // Saving the same supplier, number and amount again is held back with a warning, and
        // nothing new is stored until Save anyway.
        phone.tap("Save the purchase").waitFor("Invoice INV-7 was recorded already")
        assertEquals(1, phone.portal.purchases().size)
        phone.tap("Save anyway").waitFor("Purchase saved")
        assertEquals(2, phone.portal.purchases().size)
    }

    @Test fun aPurchaseWithoutAnInvoiceSendsNoVat() {
        phone.tap("Record").waitFor("Record a purchase").tap("Without an invoice").tap("Supplies")
        phone.type("Amount", "50").tap("Save the purchase").waitFor("Purchase saved")
        val saved = phone.portal.purchases().single().fields
        // Without an invoice the total goes out as 50.00 with hasInvoice false, and neither
        // subtotal nor VAT is sent.
        assertEquals("false", saved["hasInvoice"]); assertEquals("50.00", saved["total"])
        assertNull(saved["vatAmount"]); assertNull(saved["subtotal"])
    }

    @Test fun aFloatTopUpMovesTheBalance() {
        phone.tap("Profile").tap("Floats").waitFor("Omar Nasser").tap("Record a transfer")
        phone.type("Amount (SAR)", "250").tap("Save the transfer")
        // Waits until the stub holds two top-ups, the one already there and this transfer, before
        // reading the amount.
        phone.until { phone.portal.topUps().size == 2 }
        assertEquals(250.0, phone.portal.topUps().last().amount, 0.0)
        // After the 250 transfer the balance shown becomes 750.
        phone.waitFor("750")
    }

    @Test fun vatSplitAndInvoiceReading() {
        // EXCLUSIVE adds VAT on top: 200 at 15% gives 30.00 VAT and a 230.00 total, as toWire
        // renders them with two decimals.
        val excl = splitAmount(BigDecimal("200"), AmountMode.EXCLUSIVE, vatExempt = false)
        assertEquals("30.00", excl.vat.toWire()); assertEquals("230.00", excl.total.toWire())
        // An exempt amount gets 0.00 VAT and keeps its total, written as 99.50.
        val exempt = splitAmount(BigDecimal("99.5"), AmountMode.INCLUSIVE, vatExempt = true)
        assertEquals("0.00", exempt.vat.toWire()); assertEquals("99.50", exempt.total.toWire())
        // From 100, 15 and 115 the reader takes 115 as an inclusive, non-exempt amount; with 0 as
        // the middle value the reading is marked exempt.
        assertEquals(PurchaseEntryViewModel.ReadAmount("115", AmountMode.INCLUSIVE, false), PurchaseEntryViewModel.readAmount(100.0, 15.0, 115.0))
        assertTrue(PurchaseEntryViewModel.readAmount(50.0, 0.0, 50.0)!!.exempt)
        // The stub reads labelled lines from the uploaded file's text, so supplier: Al Noor yields
        // supplierName; bytes without such text give null.
        val read = readInvoice(FormPart("file", "a.jpg", "image/jpeg", "supplier: Al Noor\ntotal: 115".toByteArray()))!!
        assertEquals("Al Noor", read["supplierName"])
        assertFalse(readInvoice(FormPart("file", "a.jpg", "image/jpeg", byteArrayOf(0, 1, 2))) != null)
    }
}
