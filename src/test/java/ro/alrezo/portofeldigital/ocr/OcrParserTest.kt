package ro.alrezo.portofeldigital.ocr

import org.junit.Assert.assertEquals
import org.junit.Test
import ro.alrezo.portofeldigital.data.DocumentType

// Date inventate; CNP-urile valide au cifra de control calculată cu cheia 279146358279.
class OcrParserTest {
    private fun parse(type: DocumentType, vararg lines: String) = OcrParser.parse(lines.joinToString("\n"), type)

    @Test fun idCard() {
        val p = parse(DocumentType.ID_CARD, "CARTE DE IDENTITATE", "SERIA XZ NR 123456", "CNP 1850101123451",
            "Nume/Nom/Last name", "POPESCU", "Prenume/Prenom/First name", "ION-ANDREI",
            "Data eliberării: 10.02.2021", "Valabil până la: 15.03.2031")
        assertEquals("POPESCU ION-ANDREI", p.holderName)
        assertEquals("CI POPESCU ION-ANDREI", p.title)
        assertEquals("1850101123451", p.cnp)
        assertEquals("XZ 123456", p.documentNumber)
        assertEquals("2021-02-10", p.validFrom)
        assertEquals("2031-03-15", p.expiryDate)
    }

    @Test fun cnpControlDigit() {
        // Cel valid câștigă, chiar dacă apare după unul cu cifra de control greșită.
        assertEquals("2850202123451", parse(DocumentType.ID_CARD, "CNP 1850101123459", "altul 2850202123451").cnp)
        // Fără niciun CNP valid, candidatul greșit e totuși întors.
        assertEquals("1850101123459", parse(DocumentType.ID_CARD, "CNP 1850101123459").cnp)
        // Cifre confundate de OCR (O în loc de 0) și seria din MRZ.
        val p = parse(DocumentType.ID_CARD, "CNP 185O1O1123451", "XZ123456<4ROU8501011M310315012345678")
        assertEquals("1850101123451", p.cnp)
        assertEquals("XZ 123456", p.documentNumber)
    }

    @Test fun vehicleRegistration() {
        val p = parse(DocumentType.VEHICLE_REGISTRATION, "CERTIFICAT DE ÎNMATRICULARE AB 1234567",
            "A B 1O ABC", "E WVWZZZ1KZAW123456", "D.1 DACIA", "D.3 LOGAN", "C.1.1 POPESCU", "C.1.2 ION")
        assertEquals("B10ABC", p.vehiclePlate)
        assertEquals("WVWZZZ1KZAW123456", p.vin)
        assertEquals("DACIA LOGAN", p.vehicleMakeModel)
        assertEquals("POPESCU ION", p.holderName)
        assertEquals("AB1234567", p.documentNumber)
        assertEquals("Talon auto - B10ABC", p.title)
        // Codul singur pe rând, cu valoarea pe rândul următor; titular persoană juridică (C.2.1).
        val q = parse(DocumentType.VEHICLE_REGISTRATION, "A", "TM 05 ABC", "E", "VF1ABC12345678901", "D1: RENAULT", "D3 CLIO", "C.2.1 SC FIRMA SRL")
        assertEquals("TM05ABC", q.vehiclePlate)
        assertEquals("VF1ABC12345678901", q.vin)
        assertEquals("RENAULT CLIO", q.vehicleMakeModel)
        assertEquals("SC FIRMA SRL", q.holderName)
    }

    @Test fun rca() {
        val p = parse(DocumentType.RCA, "Asigurat: IONESCU MARIA", "Asigurător: Exemplu Asigurări S.A., CUI RO123",
            "Seria și numărul poliței: RO/25/X25/AB 000123456", "Nr. înmatriculare: CJ 12 XYZ",
            "Serie șasiu: UU1ABC12345678901", "Valabil de la 01.02.2025 până la 31.01.2026")
        assertEquals("IONESCU MARIA", p.holderName)
        assertEquals("Exemplu Asigurări S.A.", p.insurer)
        assertEquals("RO/25/X25/AB 000123456", p.documentNumber)
        assertEquals("CJ12XYZ", p.vehiclePlate)
        assertEquals("UU1ABC12345678901", p.vin)
        assertEquals("2025-02-01", p.validFrom)
        assertEquals("2026-01-31", p.expiryDate)
    }

    @Test fun itp() {
        val p = parse(DocumentType.ITP, "INSPECȚIE TEHNICĂ PERIODICĂ", "Nr ITP: 0456789", "Data inspecției: 10.05.2025",
            "Număr înmatriculare: BZ 99 KLM", "VIN: TMBJJ7NE1F0123456", "ITP valabil până la 10.05.2027")
        assertEquals("0456789", p.documentNumber)
        assertEquals("BZ99KLM", p.vehiclePlate)
        assertEquals("TMBJJ7NE1F0123456", p.vin)
        assertEquals("2025-05-10", p.validFrom)
        assertEquals("2027-05-10", p.expiryDate)
        assertEquals("ITP - BZ99KLM", p.title)
    }

    @Test fun roadTax() {
        val p = parse(DocumentType.ROAD_TAX, "ROVINIETĂ ELECTRONICĂ", "Serie rovinietă: ROV1234567890", "Utilizator: GEORGESCU DAN",
            "Număr auto: IS 07 ABC", "Valabilă de la 01.01.2025 00:00", "Valabilă până la 31.12.2025 23:59")
        assertEquals("ROV1234567890", p.documentNumber)
        assertEquals("GEORGESCU DAN", p.holderName)
        assertEquals("IS07ABC", p.vehiclePlate)
        assertEquals("2025-01-01", p.validFrom)
        assertEquals("2025-12-31", p.expiryDate)
    }

    @Test fun otherDocument() {
        val p = parse(DocumentType.OTHER, "DIPLOMĂ", "Nume: VASILE ELENA", "Numar document: A 0012345", "Emis: 05.07.19", "Valabil până la 05/07/2029")
        assertEquals("Alt document", p.title)
        assertEquals("VASILE ELENA", p.holderName)
        assertEquals("A 0012345", p.documentNumber)
        assertEquals("2019-07-05", p.validFrom)
        assertEquals("2029-07-05", p.expiryDate)
        // Etichetă fără două puncte, cu litere mici, și un interval de valabilitate pe un rând.
        val q = parse(DocumentType.OTHER, "Nume Vasile Elena", "Altceva", "Valabil 01.01.2020-01.01.2030")
        assertEquals(listOf("Vasile Elena", "2020-01-01", "2030-01-01"), listOf(q.holderName, q.validFrom, q.expiryDate))
    }

    @Test fun plateOcrSlips() {
        assertEquals("B10ABC", parse(DocumentType.OTHER, "Auto B 1O ABC").vehiclePlate)
        assertEquals("B123ABC", parse(DocumentType.OTHER, "Masina B 123 ABC parcata").vehiclePlate)
        assertEquals("BZ12ABC", parse(DocumentType.RCA, "Nr auto: bz 12 abc").vehiclePlate)
        val p = parse(DocumentType.RCA, "Nr auto: IL 1O XYZ", "VIN: WVWZZZ1KZAW12345O")
        assertEquals("IL10XYZ", p.vehiclePlate)
        assertEquals("WVWZZZ1KZAW123450", p.vin)
    }
}
