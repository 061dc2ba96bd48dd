/*
 * Lays out one person's card as a row inside the caller's column. The row shows a profile photo,
 * then a text column with the name, a line with the relationship and the document count, and an
 * optional masked CNP line, then a camera button. The button calls onPhoto with this card's
 * profile.
 */
package ro.alrezo.portofeldigital

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ro.alrezo.portofeldigital.data.PersonProfile

// Card body for one person in the people list: photo, name, relationship, document count and masked CNP.
internal class PersonCardContent(
    private val profile: PersonProfile,
    private val onPhoto: (PersonProfile) -> Unit,
    private val documentCount: Int
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(modifier = Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            ProfilePhoto(profile.photoPath, "👤")
            Spacer(modifier = Modifier.width(14.dp))
            // weight(1f) gives the text column all the width left after the photo, the spacer and
            // the button.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = profile.name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = "${profile.relationship} • $documentCount documente",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // A blank CNP hides this line entirely. Otherwise only the last four characters
                // are shown after the dots, so a value ending in 5678 shows the dots and then
                // 5678. A value shorter than four characters is shown whole.
                if (profile.cnp.isNotBlank()) {
                    Text(text = "CNP •••••••••" + profile.cnp.takeLast(4), fontSize = 12.sp)
                }
            }
            // Keying remember on onPhoto and profile reuses one click object across recompositions
            // until either value changes.
            IconButton(onClick = remember(onPhoto, profile) { PersonPhotoClick(onPhoto, profile) }) {
                Text("📷")
            }
        }
    }
}
