package ro.alrezo.portofeldigital

/** Mod de îmbunătățire a scanărilor, cu eticheta afișată. */
enum class EnhanceMode(val label: String) {
    /**
     * The label is the text shown to the user, while the constant name identifies the mode in
     * code.
     */
    COLOR("Color"),

    GRAYSCALE("Gri"),

    DOCUMENT("Document"),
}
