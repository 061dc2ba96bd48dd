package ro.alrezo.portofeldigital.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.alrezo.portofeldigital.security.BackupCrypto
import ro.alrezo.portofeldigital.security.SecurityManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private fun doc(id: String, title: String) = DocumentRecord(id, DocumentType.RCA, title, expiryDate = "2030-01-01")

    @Test fun documentsAreEncryptedReplacedInPlaceAndDeleted() {
        val repo = DocumentRepository(context)
        repo.upsert(doc("a", "Prima")); repo.upsert(doc("b", "A doua")); repo.upsert(doc("a", "Prima nouă"))
        assertEquals(listOf("Prima nouă", "A doua"), DocumentRepository(context).load().map { it.title })
        assertFalse(File(context.filesDir, "wallet_documents.v11").readText().contains("Prima"))
        repo.delete("a")
        assertEquals(listOf("b"), repo.load().map { it.id })
    }

    @Test fun legacyStoreIsMigratedAndCorruptStoreIsNotOverwritten() {
        File(context.filesDir, "wallet_documents.json").writeText("""[{"id":"x","type":"ITP","title":"ITP vechi"}]""")
        assertEquals(DocumentType.ITP, DocumentRepository(context).load().single().type)
        assertTrue(File(context.filesDir, "wallet_documents.v1.migrated").exists())
        assertFalse(File(context.filesDir, "wallet_documents.json").exists())
        val store = File(context.filesDir, "wallet_documents.v11").apply { writeText("nu este criptat") }
        assertTrue(DocumentRepository(context).load().isEmpty())
        // A store that cannot be read is left as it is, not replaced by the one new record.
        assertTrue(runCatching { DocumentRepository(context).upsert(doc("n", "Nou")) }.isFailure)
        val profiles = File(context.filesDir, "wallet_profiles.v12").apply { writeText("stricat") }
        assertTrue(runCatching { ProfileRepository(context).save(listOf(PersonProfile("p", "Ana")), emptyList()) }.isFailure)
        assertEquals(listOf("nu este criptat", "stricat"), listOf(store.readText(), profiles.readText()))
    }

    @Test fun profilesAndAdvancedStateRoundTrip() {
        ProfileRepository(context).save(listOf(PersonProfile("p", "Ana Pop", "2900101123456", "Soție")), listOf(VehicleProfile("v", "B12ABC", ownerPersonId = "p")))
        assertEquals("Soție", ProfileRepository(context).loadPeople().single().relationship)
        assertEquals("p", ProfileRepository(context).loadVehicles().single().ownerPersonId)
        val repo = AdvancedRepository(context)
        repo.save(AdvancedState(sync = SyncConfig(true, "https://x", "t", true, false, 5), hiddenDocumentIds = setOf("a"), shareDefaultMinutes = 15))
        repeat(501) { repo.log("d$it", "NOTIFICAT") }
        val state = repo.load()
        assertEquals(SyncConfig(true, "https://x", "t", true, false, 5), state.sync)
        assertEquals(setOf("a"), state.hiddenDocumentIds)
        assertEquals(500, state.reminderHistory.size)
        assertEquals("d500", state.reminderHistory.first().documentId)
    }

    @Test fun backupOpensOnlyWithItsPassword() {
        val data = BackupCrypto.encrypt("[{\"id\":\"a\"}]", "parola123")
        assertEquals("[{\"id\":\"a\"}]", BackupCrypto.decrypt(data, "parola123"))
        assertTrue(runCatching { BackupCrypto.decrypt(data, "gresita1") }.isFailure)
    }

    @Test fun pinAndVaultPinAreSeparate() {
        val security = SecurityManager(context)
        assertFalse(security.hasPin)
        security.setPin("1234"); security.setVaultPin("9999")
        assertTrue(security.verifyPin("1234")); assertFalse(security.verifyPin("9999"))
        assertTrue(security.verifyVaultPin("9999")); assertFalse(security.verifyVaultPin("1234"))
        security.clearPin(); security.clearVaultPin()
        assertFalse(security.hasPin); assertFalse(security.hasVaultPin); assertFalse(security.verifyPin("1234"))
    }
}
