package food.togo.mecora.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import food.togo.mecora.AppConfig
import food.togo.mecora.data.Course
import food.togo.mecora.data.Session
import food.togo.mecora.ui.theme.MecoraColors

/**
 * One card in a lazy list, drawn from `items` at the index the list passes in.
 */
internal class MyCourseItem(
    private val items: List<Course>,
    private val colors: MecoraColors,
    private val onOpen: (Course) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // This throws if `index` is outside `items`, so the list's item count must equal
        // `items.size`.
        val c = items[index]

        // Clip comes before background and clickable so the card colour and the press ripple both
        // keep the 14dp corners. Padding comes last so the inset area is still tappable.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.card)
                    .clickable { onOpen(c) }
                    .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 44dp tile. An empty `tint` falls back to purpleSoft, and the colour shows
            // behind the image or the emoji.
            Box(
                modifier =
                    Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (c.tint.isNotEmpty()) {
                                hex2(c.tint)
                            } else {
                                colors.purpleSoft
                            },
                        ),
                contentAlignment = Alignment.Center,
            ) {
                // A non-empty image takes priority over the emoji. With neither one set, a default
                // book emoji is shown.
                if (c.image.isNotEmpty()) {
                    AsyncImage(
                        model = AppConfig.absolute(c.image),
                        contentDescription = c.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(c.emoji.ifEmpty { "📘" }, fontSize = 20.sp)
                }
            }

            Spacer(Modifier.width(12.dp))

            // weight(1f) gives the text the leftover width, so a long title is cut to one line
            // instead of pushing the badge and chevron out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    c.title,
                    color = colors.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                if (c.subtitle.isNotEmpty()) {
                    Text(
                        c.subtitle,
                        color = colors.ink3,
                        fontSize = 12.5.sp,
                        maxLines = 1,
                    )
                }
            }

            // The badge and its 8dp gap appear only when the percent is above zero. For example,
            // 40 shows "40%", and 0 shows nothing.
            val pct = Session.coursePercent(c.id)
            if (pct > 0) {
                Text(
                    "$pct%",
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(colors.purpleSoft)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = colors.purple,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(8.dp))
            }

            // Passing null marks the icon as decorative, since the whole row handles the click.
            Icon(
                Icons.Default.ChevronRight,
                null,
                modifier = Modifier.size(20.dp),
                tint = colors.ink3,
            )
        }
    }
}
