/*
 * Document kinds, each with a display label and emoji. The repository stores the type by name, so
 * renamed or unknown names load as OTHER.
 */
package ro.alrezo.portofeldigital.data

enum class DocumentType(val label: String, val emoji: String) {
    ID_CARD("Carte de identitate", "🪪"),
    VEHICLE_REGISTRATION("Talon auto", "🚗"),
    RCA("Asigurare RCA", "🛡️"),
    ITP("ITP", "🔧"),
    ROAD_TAX("Rovinietă / taxă de drum", "🛣️"),
    DIPLOMA("Diplomă / certificat", "🎓"),
    INSURANCE("Asigurare", "📄"),
    OTHER("Alt document", "📁")
}
