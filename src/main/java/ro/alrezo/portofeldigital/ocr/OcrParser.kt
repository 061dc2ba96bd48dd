/*
 * Turns raw OCR text of identity, insurance, inspection, road-tax and vehicle-registration
 * documents into one flat Parsed record. parse splits the text into trimmed non-blank lines and
 * collects every readable date, then hands off to a builder chosen by DocumentType: RCA, ITP and
 * ROAD_TAX fill an AutoDocumentParsed, VEHICLE_REGISTRATION fills a RegistrationParsed from its
 * coded fields, and ID_CARD uses the name, series and CNP finders. Each field takes the
 * type-specific result first and falls back to a label search or a regex over the whole text.
 * Labels are compared on an accent-stripped uppercase copy of each line, and the value comes from
 * the same line or the next few lines. Letters that OCR often mistakes for digits are mapped back
 * before numbers are checked.
 */
package ro.alrezo.portofeldigital.ocr

import ro.alrezo.portofeldigital.data.DocumentType
import java.text.Normalizer
import java.time.LocalDate

/**
 * Holds only precompiled patterns and functions, with no mutable state, so each parse call depends
 * only on its arguments and the current date.
 */
object OcrParser {
    /**
     * Every field is a String where an empty value means "not found"; dates are stored as
     * LocalDate.toString output, in ISO form year-month-day.
     */
    data class Parsed(
        val title: String = "",
        val holderName: String = "",
        val cnp: String = "",
        val documentNumber: String = "",
        val vehiclePlate: String = "",
        val vin: String = "",
        val vehicleMakeModel: String = "",
        val insurer: String = "",
        val validFrom: String = "",
        val expiryDate: String = ""
    )

    /**
     * Day and month take one or two digits, the year two or four, and '.', '/' or '-' may separate
     * them; parseDate later rejects impossible values.
     */
    private val dateRegex = Regex("\\b\\d{1,2}[./-]\\d{1,2}[./-](?:\\d{4}|\\d{2})\\b")
    /**
     * Seventeen characters with I, O and Q excluded, matched case-insensitively and bounded by
     * word breaks, so a longer alphanumeric run never yields a VIN.
     */
    private val vinRegex = Regex("\\b[A-HJ-NPR-Z0-9]{17}\\b", RegexOption.IGNORE_CASE)
    /**
     * County code of two letters or a lone B, then two or three digit-like characters, then three
     * letters, with spaces or dashes allowed between groups. The lookahead demands at least one
     * real digit in the first three middle characters, so "CJ 1O ABC" matches while "CJ OO ABC"
     * does not.
     */
    private val plateRegex = Regex(
        "\\b([A-Z]{2}|B)[ -]*(?=[0-9OQILZSGB]{0,2}[0-9])([0-9OQILZSGB]{2,3})[ -]*([A-Z]{3})\\b",
        RegexOption.IGNORE_CASE
    )
    private val cnpLooseRegex = Regex("(?<![0-9])[1-8](?: ?[0-9OQIL]){12}(?![0-9])", RegexOption.IGNORE_CASE)

    /**
     * Type-specific values always win over the generic ones computed at the top; the generic date
     * search also supplies dates when a builder returns null for them.
     */
    fun parse(rawText: String, type: DocumentType): Parsed {
        val text = rawText.replace("\r", "")
        val upper = text.uppercase()
        /**
         * Blank lines are dropped here, so every "next line" lookup in the helpers reaches the
         * next line that has text.
         */
        val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
        /**
         * Unparsable matches are dropped, and the list is distinct and sorted ascending, so
         * minOrNull and maxOrNull give the earliest and latest dates.
         */
        val dates = dateRegex.findAll(text)
            .mapNotNull { parseDate(it.value) }
            .distinct()
            .sorted()
            .toList()

        /**
         * With no keyword hit, the latest date not earlier than one year before today is taken, so
         * a date from two years ago is ignored while any future date qualifies.
         */
        val expiry = findDateNearKeywords(lines, listOf("EXPIR", "VALABIL", "VALIDIT", "PANA LA", "PÂNĂ LA", "DATA EXPIRĂRII", "END DATE", "VALID UNTIL"), last = true)
            ?: dates.filter { !it.isBefore(LocalDate.now().minusYears(1)) }.maxOrNull()
        /**
         * With no keyword hit, the earliest date in the text becomes the start date.
         */
        val validFrom = findDateNearKeywords(lines, listOf("DE LA", "INCEPUT", "ÎNCEPUT", "START", "EMIS", "ELIBERAT", "ISSUED"))
            ?: dates.minOrNull()
        /**
         * CNP is searched only for ID_CARD; every other type leaves it empty.
         */
        val cnp = if (type == DocumentType.ID_CARD) findRomanianCnp(text, lines) else ""
        val reg = if (type == DocumentType.VEHICLE_REGISTRATION) parseRomanianRegistration(text, lines) else null
        val autoDoc = when (type) {
            DocumentType.RCA -> parseRomanianRca(text, lines)
            DocumentType.ITP -> parseRomanianItp(text, lines)
            DocumentType.ROAD_TAX -> parseRomanianRoadTax(text, lines)
            else -> null
        }
        val name = when (type) {
            DocumentType.RCA, DocumentType.ITP, DocumentType.ROAD_TAX ->
                autoDoc?.holder.orEmpty()
            DocumentType.ID_CARD ->
                findRomanianIdentityName(lines)
            DocumentType.VEHICLE_REGISTRATION ->
                reg?.holder.orEmpty()
            else ->
                findValueAfter(lines, listOf("NUME", "SURNAME", "NAME"))
        }
        val docNo = when (type) {
            DocumentType.RCA, DocumentType.ITP, DocumentType.ROAD_TAX ->
                autoDoc?.documentNumber.orEmpty()
            DocumentType.ID_CARD ->
                findRomanianIdSeriesNumber(text, lines)
            DocumentType.VEHICLE_REGISTRATION ->
                reg?.documentNumber.orEmpty()
            else ->
                findValueAfter(lines, listOf("NUMAR DOCUMENT", "NR. DOCUMENT", "POLITA", "POLIȚA", "SERIE", "NUMAR"))
        }
        /**
         * Blank results are skipped with takeIf so the chain reaches the next source; the final
         * regex result goes through normalizePlateGeneric, which yields "" when its stricter
         * pattern fails.
         */
        val plate = reg?.plate?.takeIf { it.isNotBlank() }
            ?: autoDoc?.plate?.takeIf { it.isNotBlank() }
            ?: plateRegex.find(upper)?.value?.let { normalizePlateGeneric(it) }.orEmpty()
        val vin = reg?.vin?.takeIf { it.isNotBlank() }
            ?: autoDoc?.vin?.takeIf { it.isNotBlank() }
            ?: vinRegex.find(upper)?.value.orEmpty()
        val makeModel = reg?.makeModel?.takeIf { it.isNotBlank() }
            ?: autoDoc?.makeModel?.takeIf { it.isNotBlank() }
            ?: findValueAfter(lines, listOf("MARCĂ", "MAKE", "MARCA", "MODEL"))
        /**
         * Only parseRomanianRca sets an insurer, so for other types this always falls through to
         * the label search.
         */
        val insurer = autoDoc?.insurer?.takeIf { it.isNotBlank() }
            ?: findValueAfterFlexible(lines, listOf("ASIGURATOR", "ASIGURĂTOR", "INSURER", "SOCIETATE DE ASIGURARE"))
        /**
         * The builder's date wins only when it is non-null, so an RCA without start keywords or
         * date pair still takes the generic start date from above.
         */
        val parsedValidFrom = autoDoc?.validFrom ?: validFrom
        val parsedExpiry = autoDoc?.expiry ?: expiry

        /**
         * The title is built from the raw name and plate, and defaultTitle cleans the name again
         * itself.
         */
        return Parsed(
            title = defaultTitle(type, plate, name),
            holderName = cleanName(name),
            cnp = cnp,
            documentNumber = docNo,
            vehiclePlate = plate,
            vin = vin,
            vehicleMakeModel = makeModel,
            insurer = insurer,
            validFrom = parsedValidFrom?.toString().orEmpty(),
            expiryDate = parsedExpiry?.toString().orEmpty()
        )
    }

    /**
     * Each field is looked up independently, so one field missing from the text leaves the others
     * unaffected.
     */
    private fun parseRomanianRca(text: String, lines: List<String>): AutoDocumentParsed {
        val plate = findAutoPlate(text, lines)
        val vin = findAutoVin(text, lines)
        val holder = cleanPersonPart(
            findValueAfterFlexible(lines, listOf("ASIGURAT", "CONTRACTANT", "PROPRIETAR", "NUME ASIGURAT", "INSURED", "POLICYHOLDER"))
        )
        val insurer = cleanGenericValue(
            findValueAfterFlexible(lines, listOf("ASIGURATOR", "ASIGURĂTOR", "SOCIETATE DE ASIGURARE", "INSURER", "COMPANIA DE ASIGURARI", "COMPANIA DE ASIGURĂRI"))
        )
        val documentNumber = findPolicyNumber(text, lines)
        // Keyword lines come first; otherwise the first line holding at least two dates supplies
        // its first date here and its second date as the expiry below.
        val validFrom = findDateNearKeywords(
            lines,
            listOf("VALABIL DE LA", "VALABILITATE DE LA", "INCEPUT VALABILITATE", "ÎNCEPUT VALABILITATE", "DATA INCEPERII", "DATA ÎNCEPERII", "FROM", "START DATE")
        ) ?: findDatePair(lines)?.first
        // last = true takes the final date on a keyword line, so a range on one line yields its
        // end date.
        val expiry = findDateNearKeywords(
            lines,
            listOf("VALABIL PANA LA", "VALABIL PÂNĂ LA", "EXPIRA", "EXPIRĂ", "SFARSIT VALABILITATE", "SF\u00C2R\u0218IT VALABILITATE", "DATA EXPIRĂRII", "END DATE", "VALID UNTIL"), last = true
        ) ?: findDatePair(lines)?.second
        return AutoDocumentParsed(
            plate = plate,
            vin = vin,
            holder = holder,
            documentNumber = documentNumber,
            insurer = insurer,
            validFrom = validFrom,
            expiry = expiry
        )
    }

    /**
     * No holder or insurer is read for this type; those fields keep their empty defaults.
     */
    private fun parseRomanianItp(text: String, lines: List<String>): AutoDocumentParsed {
        val plate = findAutoPlate(text, lines)
        val vin = findAutoVin(text, lines)
        val documentNumber = cleanDocumentNumber(
            findValueAfterFlexible(lines, listOf("NR ITP", "NUMAR ITP", "NUMĂR ITP", "SERIE ITP", "NR RAPORT", "NUMAR RAPORT", "NUMĂR RAPORT", "RAPORT DE INSPECTIE", "RAPORT DE INSPECȚIE"))
        )
        val validFrom = findDateNearKeywords(
            lines,
            listOf("DATA INSPECTIEI", "DATA INSPECȚIEI", "EFECTUAT LA", "INSPECTIE EFECTUATA", "INSPECȚIE EFECTUATĂ")
        )
        // Without an expiry keyword, the latest date anywhere in the text is taken as the expiry.
        val expiry = findDateNearKeywords(
            lines,
            listOf("ITP VALABIL PANA LA", "ITP VALABIL PÂNĂ LA", "VALABIL PANA LA", "VALABIL PÂNĂ LA", "DATA EXPIRARII", "DATA EXPIRĂRII", "EXPIRA", "EXPIRĂ", "URMATOAREA INSPECTIE", "URMĂTOAREA INSPECȚIE"), last = true
        ) ?: allDates(text).maxOrNull()
        return AutoDocumentParsed(
            plate = plate,
            vin = vin,
            documentNumber = documentNumber,
            validFrom = validFrom,
            expiry = expiry
        )
    }

    /**
     * Holder labels include the generic "NUME" and "CLIENT", so the first line containing any of
     * them decides the holder.
     */
    private fun parseRomanianRoadTax(text: String, lines: List<String>): AutoDocumentParsed {
        val plate = findAutoPlate(text, lines)
        val vin = findAutoVin(text, lines)
        val holder = cleanPersonPart(
            findValueAfterFlexible(lines, listOf("UTILIZATOR", "BENEFICIAR", "PROPRIETAR", "CLIENT", "NUME", "USER"))
        )
        val sequence = cleanDocumentNumber(
            findValueAfterFlexible(lines, listOf("SERIE ROVINIETA", "SERIE ROVINIETĂ", "NR ROVINIETA", "NR ROVINIETĂ", "NUMAR ROVINIETA", "NUMĂR ROVINIETĂ", "ID ROVINIETA", "ID ROVINIETĂ", "SERIE", "NUMAR DOCUMENT", "NUMĂR DOCUMENT"))
        )
        // An empty labeled sequence falls back to scanning the whole text for a number-like token.
        val documentNumber = sequence.ifBlank { findRoadTaxNumber(text) }
        val validFrom = findDateNearKeywords(
            lines,
            listOf("VALABILA DE LA", "VALABILĂ DE LA", "VALABIL DE LA", "DATA INCEPUT", "DATA ÎNCEPUT", "INCEPUT VALABILITATE", "ÎNCEPUT VALABILITATE", "FROM")
        ) ?: findDatePair(lines)?.first
        val expiry = findDateNearKeywords(
            lines,
            listOf("VALABILA PANA LA", "VALABILĂ PÂNĂ LA", "VALABIL PANA LA", "VALABIL PÂNĂ LA", "DATA SFARSIT", "DATA SFÂRȘIT", "EXPIRA", "EXPIRĂ", "END DATE", "VALID UNTIL"), last = true
        ) ?: findDatePair(lines)?.second
        return AutoDocumentParsed(
            plate = plate,
            vin = vin,
            holder = holder,
            documentNumber = documentNumber,
            validFrom = validFrom,
            expiry = expiry
        )
    }

    /**
     * A labeled value that does not normalize to a plate is discarded, and the plate regex then
     * runs over the accent-stripped text.
     */
    private fun findAutoPlate(text: String, lines: List<String>): String {
        val labeled = findValueAfterFlexible(lines, listOf(
            "NUMAR INMATRICULARE", "NUMĂR ÎNMATRICULARE", "NR INMATRICULARE", "NR. INMATRICULARE",
            "NR AUTO", "NUMAR AUTO", "NUMĂR AUTO", "REGISTRATION NUMBER", "LICENSE PLATE"
        ))
        // Early return keeps the whole-text regex from overriding a valid labeled plate.
        normalizePlateGeneric(labeled).takeIf { it.isNotBlank() }?.let { return it }
        return plateRegex.find(normalizeAscii(text).uppercase())?.value?.let { normalizePlateGeneric(it) }.orEmpty()
    }

    /**
     * Removes every non-alphanumeric character, then requires the whole remainder to be
     * plate-shaped; OCR letters in the middle group become digits. Example: "cj-1O-abc" becomes
     * "CJ1OABC", the middle "1O" becomes "10", giving "CJ10ABC".
     */
    private fun normalizePlateGeneric(value: String): String {
        val candidate = normalizeAscii(value).uppercase().replace(Regex("[^A-Z0-9]"), "")
        val match = Regex("^([A-Z]{2}|B)([0-9OQILZSGB]{2,3})([A-Z]{3})$")
            .find(candidate) ?: return ""
        val digits = normalizeOcrDigits(match.groupValues[2]).filter { it.isDigit() }
        if (digits.length !in 2..3) return ""
        return match.groupValues[1] + digits + match.groupValues[3]
    }

    /**
     * Falls back to the whole text when the labeled value yields no VIN.
     */
    private fun findAutoVin(text: String, lines: List<String>): String {
        val labeled = findValueAfterFlexible(lines, listOf("SERIE SASIU", "SERIE ȘASIU", "VIN", "SERIA SASIULUI", "SERIA \u0218ASIULUI", "NUMAR IDENTIFICARE", "NUMĂR IDENTIFICARE", "VEHICLE IDENTIFICATION NUMBER"))
        normalizeVinGeneric(labeled).takeIf { it.isNotBlank() }?.let { return it }
        // Runs of non-alphanumeric characters become single spaces so the word boundaries in
        // vinRegex separate a VIN from surrounding text.
        return vinRegex.find(normalizeAscii(text).uppercase().replace(Regex("[^A-Z0-9]+"), " "))?.value.orEmpty()
    }

    /**
     * Values under seventeen alphanumeric characters are rejected before substitution; afterwards
     * the first seventeen-character run of allowed characters is returned, so longer input may
     * yield its first valid window.
     */
    private fun normalizeVinGeneric(value: String): String {
        val candidate = normalizeAscii(value).uppercase().replace(Regex("[^A-Z0-9]"), "")
        if (candidate.length < 17) return ""
        val fixed = candidate.replace('O', '0').replace('Q', '0').replace('I', '1')
        return Regex("[A-HJ-NPR-Z0-9]{17}").find(fixed)?.value.orEmpty()
    }

    /**
     * A labeled number is accepted only when at least four characters survive cleaning; otherwise
     * the text is scanned for a prefix of up to five letters followed by six to sixteen digits.
     */
    private fun findPolicyNumber(text: String, lines: List<String>): String {
        findValueAfterFlexible(lines, listOf(
            "SERIA SI NUMARUL POLITEI", "SERIA ȘI NUMĂRUL POLIȚEI", "SERIE POLITA", "SERIE POLIȚĂ",
            "NUMAR POLITA", "NUMĂR POLIȚĂ", "NR POLITA", "NR POLIȚĂ", "POLICY NUMBER", "POLICY NO", "POLITA RCA", "POLIȚA RCA"
        )).let(::cleanDocumentNumber).takeIf { it.length >= 4 }?.let { return it }
        val normalized = normalizeAscii(text).uppercase()
        // A candidate is rejected when it normalizes to a plate. Example: "RO 123456789" cleans to
        // twelve characters, and normalizePlateGeneric on "RO123456789" finds no three trailing
        // letters, so it is accepted.
        return Regex("\\b[A-Z]{0,5}[- /]?[0-9]{6,16}\\b").findAll(normalized)
            .map { cleanDocumentNumber(it.value) }
            .firstOrNull { candidate -> candidate.length in 6..20 && normalizePlateGeneric(candidate).isBlank() }
            .orEmpty()
    }

    /**
     * Scans the accent-stripped uppercase text for an optional prefix plus two alphanumeric blocks
     * and keeps the first candidate of 7 to 22 characters.
     */
    private fun findRoadTaxNumber(text: String): String {
        val normalized = normalizeAscii(text).uppercase()
        // A candidate is rejected when it forms a plate, is letters only, or is a
        // seventeen-character VIN-shaped token, so ordinary words and chassis numbers are not
        // taken for the road-tax number.
        return Regex("\\b(?:ROV|EROV|CNAIR)?[A-Z0-9]{2,6}[- /]?[A-Z0-9]{5,16}\\b").findAll(normalized)
            .map { cleanDocumentNumber(it.value) }
            .firstOrNull { candidate ->
                candidate.length in 7..22 &&
                    normalizePlateGeneric(candidate).isBlank() &&
                    !Regex("[A-Z]+|[A-HJ-NPR-Z0-9]{17}").matches(candidate)
            }
            .orEmpty()
    }

    // Curăță un candidat numeric/serie: elimină eticheta lipită (SERIA, NR., NUMĂR, POLIȚA...).
    private fun cleanDocumentNumber(value: String): String {
        // Only one leading label is removed, with any spaces, colons, dots, slashes or dashes
        // after it. Example: "Seria: RO-123456." becomes "RO-123456." and then "RO-123456" after
        // the next line.
        val cleaned = normalizeAscii(value).uppercase()
            .replace(Regex("(?i)^(SERIA|SERIE|NR|NUMAR|NUM\u0102R|NO|POLITA|POLI\u021AA|POLICY)[\\s:./-]*"), "")
        // Keeps letters, digits, spaces, slashes and dashes, then trims separators from both ends.
        return cleaned.replace(Regex("[^A-Z0-9 /-]"), "").trim(' ', '-', '/')
    }

    /**
     * Keeps only the text before the first comma, collapses whitespace and trims spaces, colons,
     * dashes and semicolons.
     */
    private fun cleanGenericValue(value: String): String =
        value.substringBefore(",").replace(Regex("\\s+"), " ").trim(' ', ':', '-', ';')

    /**
     * Returns the first two dates in line order, not sorted, from the first line that holds at
     * least two parsable dates; returns null when no line does.
     */
    private fun findDatePair(lines: List<String>): Pair<LocalDate, LocalDate>? {
        for (line in lines) {
            val dates = dateRegex.findAll(line).mapNotNull { parseDate(it.value) }.toList()
            if (dates.size >= 2) return dates[0] to dates[1]
        }
        return null
    }

    /**
     * Unlike the list in parse, this one is not sorted, so callers rely on maxOrNull or minOrNull.
     */
    private fun allDates(text: String): List<LocalDate> =
        dateRegex.findAll(text).mapNotNull { parseDate(it.value) }.distinct().toList()

    /**
     * asciiLines is index-aligned with lines, so valueForCode can match on the normalized copy and
     * still return the original next line.
     */
    private fun parseRomanianRegistration(text: String, lines: List<String>): RegistrationParsed {
        // Bullet characters become spaces so a code written as "• A" still starts its line after
        // trimming.
        val asciiLines = lines.map { normalizeAscii(it).uppercase().replace('\u2022', ' ') }
        // Code A carries the plate, E the VIN, D.1 and D.3 make and model, and the C groups the
        // holder; each falls back to a label or regex search when its code yields nothing.
        var plate = normalizePlateCandidate(valueForCode(asciiLines, lines, "A"))
        if (plate.isBlank()) plate = plateRegex.find(normalizeAscii(text).uppercase())?.value?.let(::normalizePlateCandidate).orEmpty()

        var vin = normalizeVinCandidate(valueForCode(asciiLines, lines, "E"))
        if (vin.isBlank()) vin = vinRegex.find(normalizeAscii(text).uppercase())?.value.orEmpty()

        var make = valueForCode(asciiLines, lines, "D.1", "D1")
        var model = valueForCode(asciiLines, lines, "D.3", "D3")
        if (make.isBlank()) make = findValueAfterFlexible(lines, listOf("MARCA", "MAKE"))
        if (model.isBlank()) model = findValueAfterFlexible(lines, listOf("MODEL", "DENUMIRE COMERCIALA", "COMMERCIAL DESCRIPTION"))
        make = cleanVehicleText(make)
        model = cleanVehicleText(model)
        // distinct prevents "X X" when OCR places the same text under both codes.
        val makeModel = listOf(make, model).filter { it.isNotBlank() }.distinct().joinToString(" ")

        var surname = valueForCode(asciiLines, lines, "C.1.1", "C11", "C.2.1")
        var given = valueForCode(asciiLines, lines, "C.1.2", "C12", "C.2.2")
        if (surname.isBlank()) surname = findValueAfterFlexible(lines, listOf("NUME", "DENUMIRE", "SURNAME", "NAME"))
        if (given.isBlank()) given = findValueAfterFlexible(lines, listOf("PRENUME", "GIVEN NAME", "GIVEN NAMES"))
        // The surname comes before the given name, and either part is dropped when it cleans to
        // blank.
        val holder = listOf(cleanPersonPart(surname), cleanPersonPart(given))
            .filter { it.isNotBlank() }
            .joinToString(" ")
        val docNumber = findRegistrationDocumentNumber(lines)

        return RegistrationParsed(plate, vin, makeModel, holder, docNumber)
    }

    /**
     * Lines are scanned in order, and on each line the codes are tried in order, so the first line
     * beginning with any code wins. A short code such as "A" is therefore taken from the earliest
     * line starting with "A" followed by a separator.
     */
    private fun valueForCode(asciiLines: List<String>, lines: List<String>, vararg codes: String): String {
        asciiLines.forEachIndexed { index, line ->
            codes.forEach { code ->
                val escaped = Regex.escape(code.uppercase())
                // Same-line values are taken from the ASCII uppercase copy and are limited to 100
                // characters. Example: "D.1: ABC" gives "ABC".
                Regex("^" + escaped + "[\\s.:)/-]+(.+)$")
                    .find(line)?.groupValues?.get(1)?.trim()
                    ?.takeIf { it.isNotBlank() && it.length <= 100 }
                    ?.let { return it }

                // A line holding only the code and separators takes the following original line,
                // which keeps its case and diacritics, unlike the same-line branch.
                if (Regex("^" + escaped + "[\\s.:)/-]*").matches(line.trim()) && index + 1 < lines.size) {
                    return lines[index + 1].trim()
                }
            }
        }
        return ""
    }

    /**
     * Applies the same rules as normalizePlateGeneric: whole-string plate shape with OCR letters
     * in the middle group mapped to digits, and "" otherwise.
     */
    private fun normalizePlateCandidate(value: String): String {
        val candidate = normalizeAscii(value).uppercase().replace(Regex("[^A-Z0-9]"), "")
        val match = Regex("^([A-Z]{2}|B)([0-9OQILZSGB]{2,3})([A-Z]{3})$")
            .find(candidate) ?: return ""
        val digits = normalizeOcrDigits(match.groupValues[2]).filter { it.isDigit() }
        if (digits.length !in 2..3) return ""
        return match.groupValues[1] + digits + match.groupValues[3]
    }

    /**
     * Has no minimum-length check; shorter input still yields "" because the seventeen-character
     * find fails.
     */
    private fun normalizeVinCandidate(value: String): String {
        val candidate = normalizeAscii(value).uppercase().replace(Regex("[^A-Z0-9]"), "")
            .replace('O', '0')
            .replace('Q', '0')
            .replace('I', '1')
        return Regex("[A-HJ-NPR-Z0-9]{17}").find(candidate)?.value.orEmpty()
    }

    /**
     * The first line holding a certificate label decides: a token of 1 to 3 letters and 6 to 9
     * digits on that line, else either of the next two lines when, with spaces removed, it is
     * exactly such a token.
     */
    private fun findRegistrationDocumentNumber(lines: List<String>): String {
        val labels = listOf("CERTIFICAT DE INMATRICULARE", "CERTIFICAT INMATRICULARE", "REGISTRATION CERTIFICATE", "NUMAR CERTIFICAT", "NR CERTIFICAT")
        lines.forEachIndexed { index, raw ->
            val u = normalizeAscii(raw).uppercase()
            if (labels.any { u.contains(normalizeAscii(it).uppercase()) }) {
                // An optional space between letters and digits is allowed here and removed before
                // returning.
                val same = Regex("\\b([A-Z]{1,3} ?[0-9]{6,9})\\b").find(u)?.groupValues?.getOrNull(1).orEmpty()
                if (same.isNotBlank()) return same.replace(" ", "")
                for (j in index + 1..minOf(index + 2, lines.lastIndex)) {
                    val candidate = normalizeAscii(lines[j]).uppercase().replace(" ", "")
                    if (candidate.matches(Regex("[A-Z]{1,3}[0-9]{6,9}"))) return candidate
                }
            }
        }
        return ""
    }

    /**
     * Strips one leading code or label, such as "D.1" or "MARCA", with its separators, then
     * collapses whitespace.
     */
    private fun cleanVehicleText(value: String): String =
        value.replace(Regex("(?i)^(D\\.?[13]|MARCA|MAKE|MODEL|DENUMIRE COMERCIALA|COMMERCIAL DESCRIPTION)[\\s/:.-]*"), "")
            .replace(Regex("\\s+"), " ")
            .trim()

    /**
     * Vehicle types get "label - plate" when a plate exists; ID cards get "CI " plus the cleaned
     * name; every other case uses the type label alone.
     */
    private fun defaultTitle(type: DocumentType, plate: String, name: String): String {
        return when (type) {
            DocumentType.RCA, DocumentType.ITP, DocumentType.ROAD_TAX, DocumentType.VEHICLE_REGISTRATION ->
                if (plate.isNotBlank()) type.label + " - " + plate else type.label
            DocumentType.ID_CARD ->
                if (name.isNotBlank()) "CI " + cleanName(name) else type.label
            else -> type.label
        }
    }

    /**
     * Each name part tries the flexible label search first and the label-block search only when
     * that is blank.
     */
    private fun findRomanianIdentityName(lines: List<String>): String {
        val surnameLabels = listOf("NUME", "NOM", "SURNAME", "LAST NAME")
        val givenLabels = listOf("PRENUME", "PRENOM", "GIVEN NAME", "GIVEN NAMES", "FIRST NAME")
        var surname = findValueAfterFlexible(lines, surnameLabels)
        var given = findValueAfterFlexible(lines, givenLabels)
        // The fallback skips label-only lines and accepts only lines that pass
        // looksLikePersonName.
        if (surname.isBlank()) surname = valueAfterLabelBlock(lines, surnameLabels)
        if (given.isBlank()) given = valueAfterLabelBlock(lines, givenLabels)

        surname = cleanPersonPart(surname)
        given = cleanPersonPart(given)
        // A part that is itself a label, such as a bilingual header caught as the value, is
        // discarded.
        if (isIdentityLabel(surname)) surname = ""
        if (isIdentityLabel(given)) given = ""
        return listOf(surname, given)
            .filter { it.isNotBlank() }
            .joinToString(" ")
    }

    /**
     * Two whole-text patterns are tried first, then a window search near each SERIA or SERIE line;
     * the result is formatted as two letters, a space and the digits.
     */
    private fun findRomanianIdSeriesNumber(text: String, lines: List<String>): String {
        val normalized = normalizeAscii(text).uppercase()

        // The first pattern needs a SERIA, SERIE or SERIES label and accepts OCR look-alike
        // letters in the number; the second takes any two letters followed by six digits. Example:
        // "SERIA AB NR 12345G" gives "AB 123456".
        val patterns = listOf(
            Regex("SERI(?:A|ES?)\\s*[:.]?\\s*([A-Z]{2})\\s*(?:NR|NUMAR)?\\.?\\s*[:.]?\\s*([0-9OQILZSGB]{6,8})\\b"),
            Regex("\\b([A-Z]{2}) ?([0-9]{6})\\b")
        )
        for (r in patterns) {
            val m = r.find(normalized) ?: continue
            val series = m.groupValues[1].replace(Regex("[^A-Z]"), "")
            val number = m.groupValues[2].let { normalizeOcrDigits(it) }.filter { it.isDigit() }
            // The number must have 6 to 8 digits after OCR correction, otherwise the next pattern
            // is tried.
            if (series.length == 2 && number.length in 6..8) return "$series $number"
        }

        // Fallback: caută în până la 3 linii consecutive SERIA/SERIE + 2 litere + cifre
        lines.forEachIndexed { index, rawLine ->
            val line = normalizeAscii(rawLine).uppercase()
            if (line.contains("SERIA") || line.contains("SERIE")) {
                // The window is the label line plus up to two following lines, joined with spaces,
                // so a series and number split across lines still match.
                val windowLines = lines.subList(index, minOf(lines.size, index + 3))
                val windowNorm = normalizeAscii(windowLines.joinToString(" ")).uppercase()
                // Non-word characters may separate the parts, and spaces inside the number are
                // removed after OCR correction.
                val m = Regex("SERI(?:A|ES?)\\W*([A-Z]{2})\\W+(?:(?:NR|NUMAR)\\W*)?([0-9OQIL][0-9OQIL ]{5,9})").find(windowNorm)
                if (m != null) {
                    val s = m.groupValues.getOrNull(1).orEmpty().replace(Regex("[^A-Z]"), "")
                    val n = normalizeOcrDigits(m.groupValues.getOrNull(2).orEmpty()).filter { it.isDigit() }
                    if (s.length == 2 && n.length in 6..8) return "$s $n"
                }
            }
        }
        return ""
    }

    /**
     * Candidates come from three sources: label lines with their next two lines, loose CNP-shaped
     * runs, and "CNP" followed by digit-like text. Duplicates are removed after normalization.
     */
    private fun findRomanianCnp(text: String, lines: List<String>): String {
        val cnpLabels = listOf("CNP", "COD NUMERIC PERSONAL", "PERSONAL NUMERIC CODE")
        val candidates = mutableListOf<String>()

        // Whole lines are added, so any other text on them is normalized together with the number.
        lines.forEachIndexed { index, rawLine ->
            val ascii = normalizeAscii(rawLine).uppercase()
            if (cnpLabels.any { ascii.contains(normalizeAscii(it).uppercase()) }) {
                candidates += rawLine
                if (index + 1 < lines.size) candidates += lines[index + 1]
                if (index + 2 < lines.size) candidates += lines[index + 2]
            }
        }

        candidates += cnpLooseRegex.findAll(text.uppercase()).map { it.value }.toList()
        candidates += Regex("CNP\\W*[0-9OQIL ]{13,20}", RegexOption.IGNORE_CASE).findAll(text).map { it.value }.toList()

        // OCR correction runs over the whole candidate, so letters such as S, B or O elsewhere on
        // a label line also become digits; that is why longer strings fall back to the first
        // thirteen-digit run starting with 1 to 8.
        val normalized = candidates
            .map { normalizeOcrDigits(it).filter(Char::isDigit) }
            .map { digits ->
                when {
                    digits.length == 13 -> digits
                    digits.length > 13 -> Regex("[1-8][0-9]{12}").find(digits)?.value.orEmpty()
                    else -> ""
                }
            }
            .filter { it.length == 13 && it.first() in '1'..'8' }
            .distinct()
        // A candidate that passes isValidCnp is preferred; otherwise the first thirteen-digit
        // candidate is still returned, so the result is not guaranteed valid.
        return normalized.firstOrNull { isValidCnp(it) }
            ?: normalized.firstOrNull()
            ?: ""
    }

    /**
     * Requires both a matching check digit and a real calendar date encoded in digits 2 to 7.
     */
    private fun isValidCnp(cnp: String): Boolean {
        if (!cnp.matches(Regex("\\d{13}"))) return false
        val key = "279146358279"
        // Each of the first twelve digits is multiplied by the digit at the same position in key,
        // and the products are summed.
        val sum = (0..11).sumOf { i -> (cnp[i] - '0') * (key[i] - '0') }
        val check = sum % 11
        // A remainder of 10 maps to 1. Example: a sum of 252 leaves remainder 10, so the last
        // digit must be 1.
        val expected = if (check == 10) 1 else check
        if (expected != cnp[12] - '0') return false

        val yy = cnp.substring(1, 3).toIntOrNull() ?: return false
        val mm = cnp.substring(3, 5).toIntOrNull() ?: return false
        val dd = cnp.substring(5, 7).toIntOrNull() ?: return false
        // Digits 1 and 2 give the 1900s, 3 and 4 the 1800s, and 5 to 8 the 2000s. Example: a first
        // digit of 5 and yy 03 give year 2003.
        val century = when (cnp[0]) {
            '1', '2' -> 1900
            '3', '4' -> 1800
            '5', '6' -> 2000
            '7', '8' -> 2000
            else -> return false
        }
        // LocalDate.of throws on a month of 13 or a day 31 in a 30-day month, which turns into
        // false here.
        return runCatching { LocalDate.of(century + yy, mm, dd) }.isSuccess
    }

    /**
     * Within a line, the first label in list order that appears anywhere in it is used, so the
     * order of the list matters when labels overlap.
     */
    private fun findValueAfterFlexible(lines: List<String>, labels: List<String>): String {
        lines.forEachIndexed { index, line ->
            val ascii = normalizeAscii(line).uppercase()
            val label = labels.firstOrNull { ascii.contains(normalizeAscii(it).uppercase()) } ?: return@forEachIndexed
            val normalizedLabel = normalizeAscii(label).uppercase()
            // The label position comes from the accent-stripped uppercase copy but is used to cut
            // the original line, so the value keeps its case and diacritics. Example: "Nr auto: CJ
            // 12 ABC" gives "CJ 12 ABC".
            val afterOnSameLine = line.drop(ascii.indexOf(normalizedLabel) + label.length).trim().trim(':', '-', '.', '/', ' ')
            // A same-line value must be non-blank, at most 80 characters and not itself a label.
            if (afterOnSameLine.isNotBlank() && !isIdentityLabel(afterOnSameLine) && afterOnSameLine.length <= 80) return afterOnSameLine

            // Otherwise up to two following lines are tried; if neither fits, scanning continues
            // with later label lines.
            for (j in index + 1..minOf(index + 2, lines.lastIndex)) {
                val candidate = lines[j].trim()
                if (candidate.isNotBlank() && !isIdentityLabel(candidate) && candidate.length <= 80) return candidate
            }
        }
        return ""
    }

    /**
     * Looks up to three lines below each label line, skipping labels, and returns the first line
     * that looks like a person name.
     */
    private fun valueAfterLabelBlock(lines: List<String>, labels: List<String>): String {
        for (index in lines.indices) {
            val ascii = normalizeAscii(lines[index]).uppercase()
            if (labels.any { ascii.contains(normalizeAscii(it).uppercase()) }) {
                for (j in index + 1..minOf(index + 3, lines.lastIndex)) {
                    val candidate = lines[j].trim()
                    if (!isIdentityLabel(candidate) && looksLikePersonName(candidate)) return candidate
                }
            }
        }
        return ""
    }

    /**
     * Matching is on whole bilingual label forms: equal to a label, starting with "label/", or
     * containing "/label". Example: "NUME/NOM/LAST NAME" starts with "NUME/" and counts as a
     * label.
     */
    private fun isIdentityLabel(value: String): Boolean {
        val ascii = normalizeAscii(value).uppercase()
        val labels = listOf(
            "NUME", "NOM", "SURNAME", "LAST NAME",
            "PRENUME", "PRENOM", "GIVEN", "FIRST NAME",
            "CETATENIE", "NATIONALITY", "NATIONALITE",
            "LOC NASTERE", "PLACE OF BIRTH",
            "DOMICILIU", "ADDRESS",
            "VALABIL", "VALIDITY"
        )
        return labels.any {
            ascii == it || ascii.startsWith("$it/") || ascii.contains("/$it")
        }
    }

    /**
     * After cleaning, the value needs 2 to 60 characters, at least two letters, and must not be a
     * label.
     */
    private fun looksLikePersonName(value: String): Boolean {
        val clean = cleanPersonPart(value)
        if (clean.length !in 2..60) return false
        val letters = clean.count { it.isLetter() }
        if (letters < 2) return false
        return !isIdentityLabel(clean)
    }

    /**
     * No accent stripping here; a label must start the line or be followed directly by a colon in
     * the uppercase line.
     */
    private fun findValueAfter(lines: List<String>, labels: List<String>): String {
        lines.forEachIndexed { index, line ->
            val upper = line.uppercase()
            val label = labels.firstOrNull { upper.startsWith(it) || upper.contains("$it:") } ?: return@forEachIndexed
            // Text after the first colon wins; without a colon, the text after the label is used.
            val after = line.substringAfter(':', "").trim().ifBlank { line.drop(upper.indexOf(label) + label.length).trim().trim(':', '-', '.', '/', ' ') }
            if (after.isNotBlank() && after.length <= 80) return after
            // When the same-line value is empty or too long, the next line is returned whole if it
            // has at most 80 characters.
            if (index + 1 < lines.size && lines[index + 1].length <= 80) return lines[index + 1]
        }
        return ""
    }

    // A line holding a range ("01.01.2020-01.01.2030") gives its last date when last is set.
    private fun findDateNearKeywords(lines: List<String>, keywords: List<String>, last: Boolean = false): LocalDate? {
        // Only the chosen first or last match is parsed; if that one is an impossible date, the
        // line gives null even when it holds other dates.
        val pick = { s: String -> dateRegex.findAll(s).let { if (last) it.lastOrNull() else it.firstOrNull() }?.value?.let(::parseDate) }
        lines.forEachIndexed { index, line ->
            val upper = normalizeAscii(line).uppercase()
            if (keywords.any { upper.contains(normalizeAscii(it).uppercase()) }) {
                // When the keyword line has no usable date, only the single next line is tried
                // before moving on.
                val same = pick(line)
                if (same != null) return same
                if (index + 1 < lines.size) pick(lines[index + 1])?.let { return it }
            }
        }
        return null
    }

    /**
     * Returns null when there are not exactly three parts or a part is not a number.
     */
    private fun parseDate(value: String): LocalDate? {
        // Normalize separators: / and - both become .
        val normalized = value.replace('/', '.').replace('-', '.')
        val parts = normalized.split('.')
        if (parts.size != 3) return null
        val day = parts[0].toIntOrNull() ?: return null
        val month = parts[1].toIntOrNull() ?: return null
        var year = parts[2].toIntOrNull() ?: return null
        // Two-digit years up to 49 map to the 2000s and from 50 to the 1900s: 49 gives 2049, 50
        // gives 1950.
        if (parts[2].length == 2) year += if (year <= 49) 2000 else 1900
        return try {
            // LocalDate.of rejects an impossible day or month, and the catch turns that into null.
            LocalDate.of(year, month, day)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Maps O and Q to 0, I, L and | to 1, Z to 2, S to 5, G to 6 and B to 8, and uppercases the
     * rest unchanged; callers filter for digits afterwards.
     */
    private fun normalizeOcrDigits(value: String): String =
        value.uppercase()
            .replace('O', '0')
            .replace('Q', '0')
            .replace('I', '1')
            .replace('L', '1')
            .replace('|', '1')
            .replace('Z', '2')
            .replace('S', '5')
            .replace('G', '6')
            .replace('B', '8')

    /**
     * NFD splits accented letters into base letter and combining mark, and the marks are removed,
     * so "Ș" becomes "S" and "Ă" becomes "A".
     */
    private fun normalizeAscii(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")

    /**
     * Removes one leading name label, turns every character other than letters, spaces,
     * apostrophes and hyphens into a space, then collapses spaces. Example: "NUME: ANA-MARIA 1"
     * becomes "ANA-MARIA".
     */
    private fun cleanPersonPart(value: String): String =
        value
            .replace(Regex("(?i)^(NUME|NOM|SURNAME|LAST NAME|PRENUME|PRENOM|GIVEN NAMES?|FIRST NAME)[\\s/:.-]*"), "")
            .replace(Regex("[^\\p{L} '-]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    /**
     * The holder name and the ID-card title both go through this cleaning.
     */
    private fun cleanName(value: String): String =
        cleanPersonPart(value)

    /**
     * Defaults to empty strings so parseRomanianRegistration always returns a full record, and
     * parse treats blank fields as "not found".
     */
    private data class RegistrationParsed(
        val plate: String = "",
        val vin: String = "",
        val makeModel: String = "",
        val holder: String = "",
        val documentNumber: String = ""
    )

    /**
     * Dates are nullable so parse can tell a date the builder did not find from one it did; each
     * builder fills only the fields it searches for.
     */
    private data class AutoDocumentParsed(
        val plate: String = "",
        val vin: String = "",
        val makeModel: String = "",
        val holder: String = "",
        val documentNumber: String = "",
        val insurer: String = "",
        val validFrom: LocalDate? = null,
        val expiry: LocalDate? = null
    )
}
