package ro.alrezo.portofeldigital.v30

object MrzParser {
    fun parse(raw: String): MrzResult? {
        // Keep only lines that look like MRZ rows: long enough and with filler '<' characters
        val lines = raw.lines().map { it.replace(" ", "").uppercase() }.filter { it.length >= 30 && it.count { ch -> ch == '<' } >= 2 }
        // Two MRZ-like rows are needed: names come from the upper one and data fields from the
        // lower.
        if (lines.size < 2) return null
        // Only the last two qualifying rows are used, so a three-row card yields its second and
        // third rows.
        val lastTwo = lines.takeLast(2)
        val line2 = lastTwo[1]
        val number = line2.take(9).replace("<", "")
        // Positions 13-18 and 21-26 of the data row hold dates as YYMMDD, kept unparsed.
        val dob = line2.drop(13).take(6)
        val exp = line2.drop(21).take(6)
        // The name row starts with the document code and issuing state (5 characters); the surname
        // runs from there to the first "<<" and the given names follow it.
        val names = lastTwo[0].drop(5).split("<<", limit = 2)
        return MrzResult(
            documentNumber = number,
            surname = names.getOrNull(0)?.replace("<", " ")?.trim().orEmpty(),
            givenNames = names.getOrNull(1)?.replace("<", " ")?.trim().orEmpty(),
            nationality = line2.drop(10).take(3),
            birth = dob,
            expiry = exp
        )
    }
}
