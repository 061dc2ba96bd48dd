package ro.alrezo.portofeldigital.v30

object MrzParser {
    fun parse(raw: String): MrzResult? {
        // Keep only lines that look like MRZ rows: long enough and with filler '<' characters
        val lines = raw.lines().map { it.replace(" ", "").uppercase() }.filter { it.length >= 30 && it.count { ch -> ch == '<' } >= 2 }
        // Two MRZ-like rows are needed: on a two-row zone names come from the upper one and data
        // fields from the lower.
        if (lines.size < 2) return null
        // Only the last two qualifying rows are used, except on a three-row card (30-character
        // rows): its first row holds the number after the code and state, its second the dates
        // and nationality, and its third the names with no header.
        val td1 = lines.size >= 3 && lines.last().length < 36
        val lastTwo = lines.takeLast(2)
        val line2 = lastTwo[1]
        val number = (if (td1) lines[lines.size - 3].drop(5) else line2).take(9).replace("<", "")
        // Positions 13-18 and 21-26 of the data row (0-5 and 8-13 on a three-row card) hold dates
        // as YYMMDD, kept unparsed.
        val dob = if (td1) lastTwo[0].take(6) else line2.drop(13).take(6)
        val exp = if (td1) lastTwo[0].drop(8).take(6) else line2.drop(21).take(6)
        // The name row starts with the document code and issuing state (5 characters); the surname
        // runs from there to the first "<<" and the given names follow it.
        val names = (if (td1) line2 else lastTwo[0].drop(5)).split("<<", limit = 2)
        return MrzResult(
            documentNumber = number,
            surname = names.getOrNull(0)?.replace("<", " ")?.trim().orEmpty(),
            givenNames = names.getOrNull(1)?.replace("<", " ")?.trim().orEmpty(),
            nationality = if (td1) lastTwo[0].drop(15).take(3) else line2.drop(10).take(3),
            birth = dob,
            expiry = exp
        )
    }
}
